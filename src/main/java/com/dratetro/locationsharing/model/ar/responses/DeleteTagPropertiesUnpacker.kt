/*
 * Wraps a delete-tag-properties reply as a success flag plus an optional body, and satisfies both
 * response interfaces with one check.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class DeleteTagPropertiesUnpacker(
    val success: Boolean?,
    val response: DeleteTagPropertiesBody?
) : UnifiedResponseModel, ResponseModel {
    override fun isSuccessful(): Boolean {
        // A missing success field counts as failure, and the body's own check is not consulted.
        return success ?: false
    }
}
