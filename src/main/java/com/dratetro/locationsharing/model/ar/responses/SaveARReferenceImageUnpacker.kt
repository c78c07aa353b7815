/*
 * Deserializes the envelope for saving an AR reference image. The body is nullable, so a null
 * "response" value still parses.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class SaveARReferenceImageUnpacker (
    val success : Boolean?,
    val response : SaveARReferenceImageBody?
) : UnifiedResponseModel, ResponseModel {
    override fun isSuccessful(): Boolean
        {
            // The flag alone decides success, so this can return true while the body is null.
            return success ?: false
        }
}
