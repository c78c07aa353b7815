/*
 * Carries a single tag id under a fixed method name, as a one-entry map and as a JsonObject. In
 * both, the only key is tag_id, and the JSON value is a string primitive.
 */
package com.dratetro.locationsharing.model.ar.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DeleteTagProperties(
        val tagId: String
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "DeleteTagProperties"
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf("tag_id" to tagId)
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val map = hashMapOf("tag_id" to JsonPrimitive(tagId))
        return JsonObject(map)
    }
}
