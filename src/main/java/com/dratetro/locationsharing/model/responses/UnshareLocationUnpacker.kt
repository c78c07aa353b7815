/*
 * Pairs a success flag with an optional unshare body for the ResponseModel check.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class UnshareLocationUnpacker(val success: Boolean,
                                   val response: UnshareLocationBody?) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A null body, null array or empty array all give false.
        return this.success && this.response?.unshareShareLocation?.firstOrNull() != null
    }
}
