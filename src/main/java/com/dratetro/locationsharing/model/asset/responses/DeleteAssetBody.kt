/*
 * Deserializable body mapping the "DeleteAsset" key to a nullable Boolean array that decides
 * success.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DeleteAssetBody(
    @SerialName("DeleteAsset")
    val deleteAsset: Array<Boolean>?
) : UnifiedResponseModelIntermediate() {
    /**
     * A null array fails; otherwise only index 0 decides, so [true, false] succeeds.
     */
    override fun isSuccessful() = deleteAsset != null && deleteAsset[0]
}
