/*
 * Builds a request to share the asset identified by assetAlias with the account named by username,
 * and sends the credentials alongside. The JsonElement and Map outputs carry the same four keys,
 * so adding a field means updating both methods.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class ShareAssetRequest(
    val assetAlias:String,
    val username:String
): JsonSerializable(){

    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "username" to JsonPrimitive(username))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "assetAlias" to assetAlias,
            "username" to username)
    }

    /**
     * Returned as a constant, so it does not vary with the alias or username being shared.
     */
    override fun getMethodName(): String {
        return "ShareAsset"
    }
}
