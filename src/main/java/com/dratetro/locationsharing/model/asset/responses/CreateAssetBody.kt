/*
 * Create-asset response read from the serialized key CreateAsset; success depends only on whether
 * that array is present, even if it is empty.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class CreateAssetBody(
    @SerialName("CreateAsset")
    val createAsset: Array<String>?
) : UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean = createAsset != null
}
