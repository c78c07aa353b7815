/*
 * Holds a serialized authentication failure reply whose success flag alone decides the reported
 * outcome.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class AuthFailed(
    val success: Boolean,
    val enforce: Boolean,
    val errorCode: Int,
    val error: String,
) : UnifiedResponseModel {
    override fun isSuccessful(): Boolean =
        success
}
