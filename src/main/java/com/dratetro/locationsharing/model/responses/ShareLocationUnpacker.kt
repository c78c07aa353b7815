/*
 * Serializable response that counts as successful only when success is true and ShareLocation has
 * at least one entry.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class ShareLocationUnpacker(
    val success: Boolean,
    val response: ShareLocatonBody ?= null
): ResponseModel {

    override fun isSuccessful(): Boolean {
        return success && (response?.ShareLocation?.firstOrNull() != null)
    }
}
