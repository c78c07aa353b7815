/*
 * Holds the "AddAttributeToAsset" field of a response as an optional Boolean array whose first
 * element reports success.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AddAttributeToAssetBody(
    @SerialName("AddAttributeToAsset")
    val addAttributeToAsset: Array<Boolean>?
): UnifiedResponseModelIntermediate(){
    override fun isSuccessful(): Boolean {
        // A null array counts as failure; a non-null array must hold at least one element, because
        // index 0 is read.
        return addAttributeToAsset != null && addAttributeToAsset[0]
    }
}
