/*
 * Deserializable envelope for the delete reference image reply, whose success uses only the
 * top-level flag and not the body's own check.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class DeleteARReferenceImageUnpacker(
    val success: Boolean?,
    val response: DeleteARReferenceImageBody?
): UnifiedResponseModel, ResponseModel{
    /**
     * A null flag yields false.
     */
    override fun isSuccessful(): Boolean = success ?: false
}
