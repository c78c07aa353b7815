/*
 * Serializable envelope that pairs an optional success flag with an optional
 * GetAssetsOfAccountBody payload.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
internal class GetAssetsOfAccountUnpacker (
    val success: Boolean?,
    val response: GetAssetsOfAccountBody?
) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A missing success field counts as failure, so null yields false.
        return success ?: false
    }
}
