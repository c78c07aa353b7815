/*
 * Describes a request to create an asset with an alias and a display name, together with the
 * sharedSecret and userToken fields. Both serializers emit the same four keys, one wrapping each
 * value in JsonPrimitive and one keeping raw values. Because both are built with hashMapOf, key
 * iteration order is not fixed.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CreateAssetRequest constructor(
    val assetAlias:String,
    val assetName:String

) : JsonSerializable(){

    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "assetAlias" to JsonPrimitive(assetAlias),
            "assetName" to JsonPrimitive(assetName),
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "assetAlias" to assetAlias,
            "assetName" to assetName,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken)
    }

    override fun getMethodName() : String {
        return "CreateAsset"
    }

}
