/*
 * Describes a GetRoomAudioAsset call for one room. The two ids go into an ordered map, with
 * guideID under the building_id key, and the JSON form is built from that map.
 */
package com.dratetro.locationsharing.model.room.audio.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class GetRoomAudioAssetRequest(
    val guideID: Int,
    val roomID: Int
) : JsonSerializable() {

    override fun getMethodName(): String = "GetRoomAudioAsset"

    override fun getAsJsonString(): Map<String, Int> = linkedMapOf(
        "building_id" to guideID,
        "room_id" to roomID
    )

    /**
     * Wraps each id as a JSON number and keeps the key order, so guideID 3 and roomID 7 give
     * {"building_id":3,"room_id":7}.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        val jsonMap = getAsJsonString().mapValues { (_, value) ->
            JsonPrimitive(value)
        }
        return JsonObject(jsonMap)
    }

}
