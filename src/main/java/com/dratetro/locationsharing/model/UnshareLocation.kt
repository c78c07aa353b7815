package com.dratetro.locationsharing.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds a payload to stop sharing the location under an alias, in two forms: a plain map and a
 * JsonObject. Both carry the alias plus the inherited sharedSecret and userToken.
 */
class UnshareLocation(val alias: String) : JsonSerializable() {
    /**
     * Returns a map rather than a string; its keys match the JsonObject form below.
     */
    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "alias" to alias,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken
        )
    }
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "alias" to JsonPrimitive(alias),
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken)
        ))
    }

    /**
     * Fixed operation name that goes with this payload.
     */
    override fun getMethodName(): String {
        return "UnshareLocation"
    }

}
