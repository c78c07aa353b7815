/*
 * Builds the parameters for the GetGalleriesByRoom method, sending guideID as building_id and
 * roomID as room_id; getAsJsCompatibleJsonString wraps the same ordered map as a JsonObject of
 * number primitives.
 */
package com.dratetro.locationsharing.model.gallery.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class GetGalleriesByRoomRequest(
    val guideID: Int,
    val roomID: Int,
    val galleryID: Int? = null,
) : JsonSerializable() {
    override fun getMethodName(): String = "GetGalleriesByRoom"

    override fun getAsJsonString(): Map<String, Int> = linkedMapOf(
        "building_id" to guideID,
        "room_id" to roomID,
        "withContents" to if (galleryID == null) 0 else 1,
        "gallery_id" to (galleryID ?: 0)
    )

    override fun getAsJsCompatibleJsonString(): JsonElement =
        JsonObject(getAsJsonString().mapValues { JsonPrimitive(it.value) })
}
