/*
 * Describes a current-weather request for one point, giving the method name and the coordinates as
 * lat and lon parameters, both as a map and as a JSON object.
 */
package com.dratetro.locationsharing.model.weather.request

import com.dratetro.base.data.Coordinates
import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GetCurrentWeather(val coordinates: Coordinates) : JsonSerializable() {
    override fun getMethodName(): String {
        return "GetCurrentWeather"
    }

    override fun getAsJsonString(): Map<String, Double> = linkedMapOf(
        "lat" to coordinates.latitude,
        "lon" to coordinates.longitude
    )


    /**
     * Wraps each Double as a JSON number in the lat-then-lon order the linked map keeps, e.g.
     * {"lat":52.5,"lon":13.4}.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(getAsJsonString().mapValues { JsonPrimitive(it.value) })
    }
}
