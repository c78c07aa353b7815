/*
 * Builds a request for the location shared under an alias. It gives the same five fields in two
 * forms: a kotlinx JsonObject and a plain map. It reports its method name as
 * "RequestSharedLocation". The fields sharedSecret and userToken are not declared in this class.
 */
package com.dratetro.locationsharing.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class RequestSharedLocation (
    val alias: String,
    val getAsset: Boolean,
    val waitForUpdate: Boolean = false
) : JsonSerializable() {
    /**
     * Every key is always written, including waitForUpdate, which is false unless the caller
     * passes it.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(
            hashMapOf(
                "getAsset" to JsonPrimitive(getAsset),
                "waitForUpdate" to JsonPrimitive(waitForUpdate),
                "alias" to JsonPrimitive(alias),
                "sharedSecret" to JsonPrimitive(sharedSecret),
                "userToken" to JsonPrimitive(userToken)
            )
        )
    }

    /**
     * Uses the same keys as the JSON form but holds raw Kotlin values. HashMap keeps no key order.
     */
    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "getAsset" to getAsset,
            "waitForUpdate" to waitForUpdate,
            "alias" to alias,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken
        )
    }

    override fun getMethodName(): String {
        return "RequestSharedLocation"
    }
}
