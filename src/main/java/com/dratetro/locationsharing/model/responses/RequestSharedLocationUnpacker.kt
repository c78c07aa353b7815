package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
class RequestSharedLocationUnpacker(
    val success: Boolean?,
    val response: RequestSharedLocationBody?
) : ResponseModel {
    /**
     * Success needs a true flag and a non-null first request entry; a null flag is failure.
     */
    override fun isSuccessful(): Boolean {
        if (success == null) return false
        val firstResponse = response?.RequestSharedLocation?.get(0)
        return success && firstResponse != null
    }
}
