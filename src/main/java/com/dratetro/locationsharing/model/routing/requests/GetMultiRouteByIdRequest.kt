/*
 * Builds the MultiDestRouteById request from a location, a route ID and an optional flavor,
 * offering its fields as an ordered map or as a JSON object.
 */
package com.dratetro.locationsharing.model.routing.requests

import com.dratetro.base.data.GuideLocation
import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class GetMultiRouteByIdRequest(
    private val location: GuideLocation,
    private val multiRouteID: Int,
    private val flavor: String? = null
): JsonSerializable() {
    override fun getMethodName(): String {
        return "MultiDestRouteById"
    }

    override fun getAsJsonString(): Map<String, Any?> {
        // linkedMapOf keeps keys in this order, and a null flavor stays present as a null value.
        return linkedMapOf(
            "building_id" to location.guideID,
            "lat" to location.latitude,
            "lon" to location.longitude,
            "floor" to location.floor,
            "routeId" to multiRouteID,
            "flavor_name" to flavor
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // Numbers and booleans stay typed primitives, other values become their toString() text,
        // and null becomes JsonNull.
        return JsonObject(
            this.getAsJsonString()
                .mapValues { (_, value) ->
                    when (value) {
                        is Number -> JsonPrimitive(value)
                        is Boolean -> JsonPrimitive(value)
                        else -> JsonPrimitive(value?.toString())
                    }
                }
        )
    }
}
