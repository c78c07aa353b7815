package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel

/**
 * This abstract class defines the response listener of a Unified request.
 */
abstract class UnifiedRequestCompleted {

    /**
     * This function is called when a request has been completed successfully.
     *
     * @param response Provides the [UnifiedResponseModel] object of the executed request.
     */
    abstract fun onRequestCompleted(response: UnifiedResponseModel)

    /**
     * This function is called when a request has failed.
     *
     * @param parsedResponse Provides the [UnifiedResponseModel] object of the executed request, if the response could be parsed from JSON.
     * @param responseCode Provides the response code of the failed request.
     * @param responseMessage The message of the failed response or error messages thrown by the parser.
     */
    abstract fun onRequestFailed(
        parsedResponse: UnifiedResponseModel?,
        responseCode: Int,
        responseMessage: String
    )

}
