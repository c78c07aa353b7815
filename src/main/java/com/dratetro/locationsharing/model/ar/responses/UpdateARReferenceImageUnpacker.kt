/*
 * Wraps an AR reference image update response as a success flag plus an optional body.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class UpdateARReferenceImageUnpacker(val success: Boolean?, val response: UpdateARReferenceImageBody?) :
        UnifiedResponseModel, ResponseModel {
    /**
     * A null flag counts as failure, and the body's own check is not consulted.
     */
    override fun isSuccessful() = success ?: false
}
