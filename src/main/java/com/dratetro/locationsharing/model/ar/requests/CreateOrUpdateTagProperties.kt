/*
 * Packages one tag's id, width, height, azimuth and position under a fixed method name, in two
 * forms: a map of the raw values and a kotlinx JsonObject of primitives. Both forms use the same
 * snake_case keys, so a key renamed in one method must be renamed in the other.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CreateOrUpdateTagProperties(
        val tagId: String,
        val width: Float,
        val height: Float,
        val azimuth: Float,
        val position: String
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "CreateOrUpdateTagProperties"
    }

    override fun getAsJsonString(): Map<*, *> {

        return hashMapOf(
                "tag_id" to tagId,
                "width" to width,
                "height" to height,
                "azimuth" to azimuth,
                "position" to position
        ).let { ham ->
            return@let ham
        }
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // The Float fields become numeric primitives and position stays a string primitive, so a
        // width of 1.5 is written as the number 1.5, not as "1.5".
        val map = hashMapOf(
                "tag_id" to JsonPrimitive(tagId),
                "width" to JsonPrimitive(width),
                "height" to JsonPrimitive(height),
                "azimuth" to JsonPrimitive(azimuth),
                "position" to JsonPrimitive(position)
        )
        return JsonObject(map)
    }
}
