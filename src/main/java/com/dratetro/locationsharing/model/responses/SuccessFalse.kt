/*
 * Deprecated error response that carries an error code and a message.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Deprecated("Well…", ReplaceWith(expression = "ApiError", imports = ["com.dratetro.kotlin.com.dratetro.locationsharing.model.responses.ApiError"]))
@Serializable
data class SuccessFalse(
    val errorCode: Int,
    val error: String,
    val success: Boolean = false
) : UnifiedResponseModel {
    /**
     * Always reports failure, even if the deserialized success field is true.
     */
    override fun isSuccessful(): Boolean = false
}
