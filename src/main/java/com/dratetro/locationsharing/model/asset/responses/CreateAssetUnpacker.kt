/*
 * Deserializable outer envelope pairing an optional success flag with an optional create-asset
 * body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class CreateAssetUnpacker(
    val success: Boolean?,
    val response: CreateAssetBody?
) : ResponseModel {
    /**
     * An absent flag counts as failure.
     */
    override fun isSuccessful() = success ?: false
}
