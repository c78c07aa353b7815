/*
 * Decodes the body of a timed-out shared-location request, whose RequestSharedLocation entry can
 * hold only null.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull

@Serializable
class RequestSharedLocationTimedOutBody(
    val success: Boolean,
    @SerialName("RequestSharedLocation") val requestSharedLocation: JsonNull?
) : ResponseModel {
    /**
     * Success comes straight from the body's own flag.
     */
    override fun isSuccessful() = success
}
