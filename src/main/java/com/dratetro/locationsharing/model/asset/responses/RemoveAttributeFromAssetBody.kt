/*
 * Serializable response body whose success is read from the first element of the
 * RemoveAttributeFromAsset array.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class RemoveAttributeFromAssetBody(
    @SerialName("RemoveAttributeFromAsset")
    val removeAttributeFromAsset: Array<Boolean>?,
) : UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean {
        // A null array yields false; otherwise only element 0 decides, and any later elements are
        // ignored.
        return removeAttributeFromAsset != null &&
                removeAttributeFromAsset[0]
    }
}
