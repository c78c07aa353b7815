/*
 * Packages a request that adds a named attribute with a value to the asset identified by
 * assetAlias. The same five keys are emitted in two forms: a kotlinx JsonObject of JsonPrimitive
 * values and a plain HashMap of raw values. Both forms include sharedSecret and userToken, which
 * this class reads but does not declare itself.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class AddAttributeToAssetRequest constructor(
    val assetAlias:String,
    val attributeName:String,
    val attributeValue:String

): JsonSerializable(){
   /**
    * Any key added here must also be added to getAsJsonString, because the two forms are built
    * separately from the same fields.
    */
   override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "attributeName" to JsonPrimitive(attributeName),
            "attributeValue" to JsonPrimitive(attributeValue))
        )
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to  sharedSecret,
            "userToken" to userToken,
            "assetAlias" to assetAlias,
            "attributeName" to attributeName,
            "attributeValue" to attributeValue)
    }

    override fun getMethodName(): String {
        return "AddAttributeToAsset"

    }
}
