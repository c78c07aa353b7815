/*
 * Carries the alias of a single asset to delete, plus the credentials; each serialized form holds
 * exactly three keys.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * As a data class, two requests for the same alias compare equal, because sharedSecret and
 * userToken are not constructor properties and take no part in that equality.
 */
data class DeleteAssetRequest(val assetAlias:String): JsonSerializable(){
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "assetAlias" to JsonPrimitive(assetAlias),
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "assetAlias" to assetAlias,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken)
    }

    override fun getMethodName() : String{
        return "DeleteAsset"
    }
}
