/*
 * Wraps a building id and an image id under a fixed method name, as a raw map and as a JsonObject.
 * Both outputs use the keys building_id and image_id.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DeleteARReferenceImage(
        private val buildingId: Int,
        private val imageId: Int
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "DeleteARReferenceImage"
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
                "building_id" to buildingId,
                "image_id" to imageId
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // Both ids are Int, so they become numeric primitives: an image id of 7 is emitted as 7,
        // not as "7".
        val map = hashMapOf(
                "building_id" to JsonPrimitive(buildingId),
                "image_id" to JsonPrimitive(imageId)
        )
        return JsonObject(map)
    }
}
