/*
 * Callback pair for API requests: a decoded response on success, or an optional parsed body with
 * code and message on failure.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.model.responses.ResponseModel

abstract class RequestCompleted<T> where T : ResponseModel {
    abstract fun onRequestCompleted(response: T)

    abstract fun onRequestFailed(
        parsedResponse: ResponseModel?,
        responseCode: Int,
        responseMessage: String,
    )
}
