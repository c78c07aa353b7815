/*
 * Reads the list under the response's "GetRoomAudioAsset" key, whose entries may be BoolOrString
 * or null.
 */
package com.dratetro.locationsharing.model.room.audio.responses

import com.dratetro.locationsharing.model.composites.BoolOrString
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetRoomAudioAssetUnpacker(
    @SerialName("GetRoomAudioAsset")
    val audioAssetUris: List<BoolOrString?>?
) : UnifiedResponseModel {
    /**
     * A present but empty list still counts as success.
     */
    override fun isSuccessful(): Boolean = this.audioAssetUris != null
}
