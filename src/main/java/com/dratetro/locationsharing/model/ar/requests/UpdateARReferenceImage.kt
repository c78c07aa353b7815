/*
 * Describes an update to one existing reference image, which is named by its building id and image
 * id. It carries the same position, floor, azimuth and size fields as a save. The image string is
 * nullable, so an update can be sent without a new image.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The image parameter is the only nullable field, and both outputs keep its key even when it is
 * null.
 */
class UpdateARReferenceImage(
        private val buildingId: Int,
        private val imageId: Int,
        private val lat: Double,
        private val lon: Double,
        private val floor: Int,
        private val azimuth: Double,
        private val width: Double,
        private val height: Double,
        private val image: String?
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "UpdateARReferenceImage"
    }

    /**
     * JsonPrimitive of a null String? yields JsonNull, so a null image is written as "image": null
     * and the key is not dropped.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        val map = hashMapOf(
                "building_id" to JsonPrimitive(buildingId),
                "image_id" to JsonPrimitive(imageId),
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

    /**
     * Here a null image is stored as a Kotlin null value under the image key, mirroring the
     * JsonNull written by the other method.
     */
    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
                "building_id" to buildingId,
                "image_id" to imageId,
                "lat" to lat,
                "lon" to lon,
                "floor" to floor,
                "azimuth" to azimuth,
                "width" to width,
                "height" to height,
                "image" to image
        )
    }
}
