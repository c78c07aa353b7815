/*
 * Bundles one reference image's building, position, floor, azimuth, size and image string under a
 * fixed method name. The same eight values are given twice, as a raw map and as a JsonObject of
 * primitives, with matching snake_case keys.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * All fields are private, so the values can be read only through the two map outputs.
 */
class SaveARReferenceImage(
        private val buildingId: Int,
        private val lat: Double,
        private val lon: Double,
        private val floor: Int,
        private val azimuth: Double,
        private val width: Double,
        private val height: Double,
        private val image: String
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "SaveARReferenceImage"
    }

    override fun getAsJsonString(): Map<*, *> {
        // A HashMap does not keep insertion order, so the order of keys in the output is not the
        // order listed here.
        return hashMapOf(
                "building_id" to buildingId,
                "lat" to lat,
                "lon" to lon,
                "floor" to floor,
                "azimuth" to azimuth,
                "width" to width,
                "height" to height,
                "image" to image
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // The Double fields become numeric primitives and image becomes a JSON string primitive,
        // so both output forms hold the same values.
        val map = hashMapOf(
                "building_id" to JsonPrimitive(buildingId),
                "lat" to JsonPrimitive(lat),
                "lon" to JsonPrimitive(lon),
                "floor" to JsonPrimitive(floor),
                "azimuth" to JsonPrimitive(azimuth),
                "width" to JsonPrimitive(width),
                "height" to JsonPrimitive(height),
                "image" to JsonPrimitive(image)
        )
        return JsonObject(map)
    }
}
