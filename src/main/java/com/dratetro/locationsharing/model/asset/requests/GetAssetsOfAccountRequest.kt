/*
 * Asks for the assets of the calling account. Both serialized forms are built from sharedSecret
 * and userToken alone, giving exactly two keys.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GetAssetsOfAccountRequest(val none:String?) : JsonSerializable(){
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken)
    }

    /**
     * Only this name tells this request apart from other requests that send the same two
     * credential keys.
     */
    override fun getMethodName(): String {
        return "GetAssetsOfAccount"
    }

}
