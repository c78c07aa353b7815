/*
 * Builds the request for one account's image: a fixed method name and a payload of the inherited
 * sharedSecret and userToken plus the account id, given both as a plain map and as a kotlinx
 * JsonObject.
 */
package com.dratetro.locationsharing.model.account.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GetAccountImageRequest(
        val accountId: Int
) : JsonSerializable() {
    override fun getMethodName() = "GetAccountImage"

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
                "sharedSecret" to sharedSecret,
                "userToken" to userToken,
                "account_id" to accountId
        )
    }

    /**
     * Uses the same three keys as the map above, so both forms carry identical fields.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf<String, JsonElement>(
                "sharedSecret" to JsonPrimitive(sharedSecret),
                "userToken" to JsonPrimitive(userToken),
                "account_id" to JsonPrimitive(accountId)
        ))
    }
}
