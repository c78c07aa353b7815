/*
 * Serializable envelope pairing an optional success flag with an optional
 * RemoveAttributeFromAssetBody.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
internal class RemoveAttributeFromAssetUnpacker(
    val success: Boolean?,
    val response: RemoveAttributeFromAssetBody?
) : ResponseModel {
     override fun isSuccessful(): Boolean {
        // Only the outer flag is checked, with null meaning false; the body's own isSuccessful is
        // not consulted.
        return success ?: false
    }
}
