/*
 * Decodes the response body whose "GetAccountImage" key holds an array of images; success only
 * means that key was present and non-null, so an empty array still counts.
 */
package com.dratetro.locationsharing.model.account.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

@Serializable
class GetAccountImageBody(
        @SerialName("GetAccountImage")
        val getAccountImage: Array<AccountImage>?
) : UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean {
        return getAccountImage != null
    }

    companion object {
        val kClass: KClass<*>
            get() = GetAccountImageBody::class
    }
}
