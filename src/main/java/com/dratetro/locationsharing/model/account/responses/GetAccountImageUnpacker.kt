/*
 * Decodes the outer response: an optional success flag and an optional image body.
 */
package com.dratetro.locationsharing.model.account.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class GetAccountImageUnpacker(
        val success: Boolean?,
        val response: GetAccountImageBody?
)  : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A missing flag counts as failure; the body's own check is not consulted.
        return success ?: false
    }
}
