/*
 * Requests removal of the attribute named by attributeName from the asset with the given alias. It
 * mirrors AddAttributeToAssetRequest without the value, so each serializer emits four keys, and
 * getMethodName selects the remove operation.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class RemoveAttributeFromAssetRequest(
    val assetAlias:String,
    val attributeName:String):JsonSerializable(){

    /**
     * Keep these keys identical to getAsJsonString, since each form is built independently from
     * the same fields.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "attributeName" to JsonPrimitive(attributeName))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "assetAlias" to assetAlias,
            "attributeName" to attributeName)
    }

    override fun getMethodName(): String {
        return "RemoveAttributeFromAsset"
    }

}
