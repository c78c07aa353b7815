/*
 * Holds the deserialized body whose ShareAsset key carries an array of booleans, and reports
 * success from that array.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ShareAssetBody(
    @SerialName("ShareAsset")
    val shareAsset: Array<Boolean>?
) : UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean {
        // A null array gives false; otherwise only the first element decides, so [true, false]
        // counts as success.
        return shareAsset !== null && shareAsset[0];
    }
}
