/*
 * Describes a current-weather request for a building, sending guideID under the key building_id,
 * both as a plain map and as a JSON object.
 */
package com.dratetro.locationsharing.model.weather.request

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GetCurrentWeatherForBuilding(val guideID: Int) : JsonSerializable() {
    override fun getMethodName(): String {
        return "GetCurrentWeatherForBuilding"
    }

    override fun getAsJsonString(): Map<String, Int> = linkedMapOf(
        "building_id" to guideID
    )

    /**
     * The JSON form holds a single number, e.g. guideID 7 gives {"building_id":7}.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(getAsJsonString().mapValues { JsonPrimitive(it.value) })
    }
}
