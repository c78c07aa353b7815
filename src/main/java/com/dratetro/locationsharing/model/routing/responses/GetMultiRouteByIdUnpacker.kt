/*
 * Top-level wrapper for a MultiDestRouteById reply, pairing the success flag with the parsed body.
 */
package com.dratetro.locationsharing.model.routing.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class GetMultiRouteByIdUnpacker (
    val success: Boolean?,
    val response: GetMultiRouteByIdBody?
) : ResponseModel {

    override fun isSuccessful(): Boolean {
        // A missing success flag counts as failure.
        return success ?: false
    }
}
