/*
 * Builds the request to unshare an asset from a user. Both serializers emit the same four keys,
 * pairing the asset alias and username with sharedSecret and userToken, which this class does not
 * declare. getMethodName supplies "UnshareAsset".
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class UnshareAssetRequest(
    val assetAlias: String,
    val username: String
) : JsonSerializable(){
    /**
     * Wraps each value in JsonPrimitive to form a JsonObject; its keys must match those in
     * getAsJsonString.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement = JsonObject(hashMapOf(
        "sharedSecret" to JsonPrimitive(sharedSecret),
        "userToken" to JsonPrimitive(userToken),
        "assetAlias" to JsonPrimitive(assetAlias),
        "username" to JsonPrimitive(username)
    ))

    /**
     * Same keys with raw values in a plain map; a hash map keeps no key order.
     */
    override fun getAsJsonString(): Map<*, *> = hashMapOf(
        "sharedSecret" to sharedSecret,
        "userToken" to userToken,
        "assetAlias" to assetAlias,
        "username" to username
    )

    override fun getMethodName(): String = "UnshareAsset"
}
