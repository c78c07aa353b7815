/*
 * Deserializes the envelope for loading AR reference images. Success is read only from the
 * nullable flag. The body is declared non-null, so a null "response" value fails deserialization.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class LoadARReferenceImagesUnpacker (
    val success : Boolean?,
    val response : LoadARReferenceImagesBody
) : UnifiedResponseModel, ResponseModel {
    override fun isSuccessful(): Boolean
        {
            // A missing or null success flag counts as failure.
            return success ?: false
        }
}
