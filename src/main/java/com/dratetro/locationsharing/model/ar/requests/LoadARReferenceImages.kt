/*
 * Asks by building id and floor, given under a fixed method name, as a raw map and as a JsonObject
 * of numeric primitives. Because it is a data class, two instances with the same building and
 * floor are equal.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class LoadARReferenceImages(
        val buildingId: Int,
        val floor: Int) : JsonSerializable() {

    override fun getMethodName(): String {
        return "LoadARReferenceImages"
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
                "building_id" to buildingId,
                "floor" to floor
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val map = hashMapOf(
                "building_id" to JsonPrimitive(buildingId),
                "floor" to JsonPrimitive(floor)
        )
        return JsonObject(map)
    }
}
