/*
 * Serializable success flag plus optional body; a null or false flag counts as unsuccessful.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
class RequestSharedLocationTimedOutUnpacker(
    val success: Boolean?, val response: RequestSharedLocationTimedOutBody?
) : ResponseModel {

    override fun isSuccessful() = success == true

}
