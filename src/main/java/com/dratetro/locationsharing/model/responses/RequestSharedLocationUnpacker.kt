package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
class RequestSharedLocationUnpacker(
    val success: Boolean?,
    val response: RequestSharedLocationBody?
) : ResponseModel {
    /**
     * Success needs a true flag; a null flag is failure. A null RequestSharedLocation is a long
     * poll that timed out without an update.
     */
    override fun isSuccessful(): Boolean {
        if (success == null) return false
        return success
    }
}
