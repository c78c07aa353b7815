/*
 * Wraps an AddAttributeToAssetBody together with a nullable success flag, and judges success from
 * that flag alone, ignoring the body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class AddAttributeToAssetUnpacker(
    val success: Boolean?,
    val response: AddAttributeToAssetBody?
): ResponseModel{
    override fun isSuccessful(): Boolean {
        // A missing flag counts as failure.
        return success ?: false;
    }
}
