/*
 * Deserializable envelope for the create-or-update tag properties reply, pairing a nullable
 * success flag with a nullable response body.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
class CreateOrUpdateTagPropertiesUnpacker(
    val success: Boolean?,
    val response: CreateOrUpdateTagPropertiesBody?
) : UnifiedResponseModel, ResponseModel {
    /**
     * A missing success flag counts as failure.
     */
    override fun isSuccessful(): Boolean = success ?: false
}
