/*
 * Sends a single RawApiRequest through the unified request path and bridges its failure into a
 * coroutine. The request is wrapped by a RequestBuilder and passed to LocationSharing.instance. A
 * completed response goes only to responseHandler, and this code never resumes the continuation
 * itself, while any failure cancels it.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.gallery.responses.Gallery
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.utils.RequestBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation

object APITools {
    @Throws(CancellationException::class)
    fun requestWithContinuationHandler(
        parameter: RawApiRequest,
        continuation: CancellableContinuation<Iterable<Gallery>>,
        responseHandler: (UnifiedResponseModel) -> Unit,
    ) {
        val builder = RequestBuilder()
        builder.add(parameter)
        LocationSharing.instance.sendUnifiedApiRequest(
            builder.build(),
            object : UnifiedRequestCompleted() {
                override fun onRequestCompleted(response: UnifiedResponseModel) {
                    responseHandler(response)
                }

                override fun onRequestFailed(
                    parsedResponse: UnifiedResponseModel?,
                    responseCode: Int,
                    responseMessage: String,
                ) {
                    // The failure text becomes an IllegalArgumentException set as the cause of the
                    // CancellationException, so whoever catches the cancellation can still reach
                    // the server message; the response code and parsed body are dropped.
                    val cause = IllegalArgumentException(responseMessage)
                    val e = CancellationException(cause.toString())
                    e.initCause(cause)
                    continuation.cancel(e)
                }
            },
        )
    }
}
