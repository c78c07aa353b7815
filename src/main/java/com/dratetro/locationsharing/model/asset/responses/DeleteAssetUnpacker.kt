/*
 * Deserializable outer envelope pairing an optional success flag with an optional delete-asset
 * body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class DeleteAssetUnpacker(
    val success: Boolean?,
    val response: DeleteAssetBody?
) : ResponseModel {
    /**
     * A null flag means failure; the body is not consulted.
     */
    override fun isSuccessful() = success ?: false
}
