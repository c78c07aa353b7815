/*
 * Holds the decoded "GetAssetsOfAccount" field of an account-assets reply, a nested array of
 * Asset, and judges success by that field alone.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlin.reflect.KClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class GetAssetsOfAccountBody(
    @SerialName("GetAssetsOfAccount")
    val getAssetsOfAccount: Array<Array<Asset>>?
): UnifiedResponseModelIntermediate() {

    override fun isSuccessful(): Boolean {
        return getAssetsOfAccount != null
    }

    companion object {
        /**
         * Declared as KClass<*> rather than KClass<GetAssetsOfAccountBody>, so callers see no
         * static type.
         */
        val kClass: KClass<*>
            get() = GetAssetsOfAccountBody::class
    }
}
