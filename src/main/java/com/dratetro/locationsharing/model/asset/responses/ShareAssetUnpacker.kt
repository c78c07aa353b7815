/*
 * Wraps a response carrying a success flag and an optional ShareAssetBody; success here reads only
 * the outer flag, not the body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class ShareAssetUnpacker(
    val success: Boolean?,
    val response: ShareAssetBody?
) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A missing or null flag counts as failure.
        return success ?: false;
    }
}
