/*
 * Pairs a reply's success flag with its FindAssetBody; success reads only the flag, treating null
 * as failure regardless of the body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class FindAssetUnpacker (
    val success: Boolean?,
    val response: FindAssetBody?
    ): ResponseModel {
    override fun isSuccessful(): Boolean {
        return success ?: false
    }
}
