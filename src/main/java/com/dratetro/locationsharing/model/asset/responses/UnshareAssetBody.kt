/*
 * Mirrors the share body for unsharing: it holds the array under the UnshareAsset key and reports
 * success from it.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UnshareAssetBody(
    @SerialName("UnshareAsset")
    val unshareAsset: Array<Boolean>?
) : UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean {
        // The result is false when the array is null; otherwise the first element alone is the
        // result, and later elements are ignored.
        return unshareAsset !== null && unshareAsset[0]
    }
}
