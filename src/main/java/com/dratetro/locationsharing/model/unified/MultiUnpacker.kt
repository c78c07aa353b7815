/*
 * Models a response envelope in which every field except success is optional, with JSON conversion
 * done by MultiUnpackerSerializer.
 */
package com.dratetro.locationsharing.model.unified

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(MultiUnpackerSerializer::class)
data class MultiUnpacker(
    val success: Boolean,
    val response: JsonObject? = null,
    @SerialName("errorCode")
    val code: Int? = null,
    @SerialName("error")
    val errorMessage: String? = null
):ResponseModel {
    /**
     * Reads only the flag, so a success with a null response still counts as successful.
     */
    override fun isSuccessful(): Boolean =
        success
}
