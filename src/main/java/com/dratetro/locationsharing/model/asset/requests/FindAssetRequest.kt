/*
 * Builds a search request for assets matching searchKey near a point within radius. The LatLon is
 * flattened into separate top-level lat and lon keys rather than a nested object. Both serialized
 * forms must keep this flat layout in step.
 */
package com.dratetro.locationsharing.model.asset.requests

import com.dratetro.locationsharing.model.JsonSerializable
import com.dratetro.locationsharing.model.LatLon
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class FindAssetRequest (
    val searchKey:String,
    val latLon: LatLon,
    val radius:Int

) : JsonSerializable() {
    /**
     * For example, radius 500 becomes the JSON number 500, not the string "500", because
     * JsonPrimitive keeps an Int as a number.
     */
    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "searchKey" to JsonPrimitive(searchKey),
            "lat" to JsonPrimitive(latLon.lat),
            "lon" to JsonPrimitive(latLon.lon),
            "radius" to JsonPrimitive(radius))
        )
    }

    /**
     * Values stay as raw Kotlin objects here, so radius remains an Int in the map rather than a
     * JSON element.
     */
    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "searchKey" to searchKey,
            "lat" to latLon.lat,
            "lon" to latLon.lon,
            "radius" to radius)
    }

    override fun getMethodName(): String {
        return "FindAsset"
    }

}
