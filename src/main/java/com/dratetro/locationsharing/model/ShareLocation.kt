/*
 * Carries a location to share, built either from raw fields or from a GuideLocation. It turns that
 * location into a request in two forms: a kotlinx JsonObject and a plain map. Both forms always
 * hold sharedSecret, userToken, lat and lon. Each optional field is added only when it is
 * non-null, so unset options are left out rather than sent as null.
 */
package com.dratetro.locationsharing.model

import com.dratetro.base.data.GuideLocation
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class ShareLocation (
    val lat: Double,
    val lon: Double,
    val alias: String?,
    val validForMinutes: Int?,
    val building_id: Int?,
    val floor: Int?,
    val forceRecreate: Boolean?,
) : JsonSerializable() {
    /**
     * Maps guideID to building_id and validMinutes to validForMinutes. Alias, validMinutes and
     * forceRecreate default to null, so they are left out of the request unless the caller passes
     * them.
     */
    constructor(
        location: GuideLocation,
        alias: String? = null,
        validMinutes: Int? = null,
        forceRecreate: Boolean? = null
    ) : this(
        lat = location.latitude,
        lon = location.longitude,
        alias = alias,
        validForMinutes = validMinutes,
        building_id = location.guideID,
        floor = location.floor,
        forceRecreate = forceRecreate
    )

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val map: HashMap<String, JsonElement> = hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "lat" to JsonPrimitive(lat),
            "lon" to JsonPrimitive(lon)
        )
        // For example, alias "home" with validForMinutes, building_id, floor and forceRecreate all
        // null gives five keys: the four base keys plus alias.
        if (alias != null)
            map["alias"] = JsonPrimitive(alias)

        if (validForMinutes != null)
            map["validForMinutes"] = JsonPrimitive(validForMinutes)

        if (building_id != null)
            map["building_id"] = JsonPrimitive(building_id)

        if (floor != null)
            map["floor"] = JsonPrimitive(floor)

        if (forceRecreate != null)
            map["forceRecreate"] = JsonPrimitive(forceRecreate)

        return JsonObject(map)
    }

    /**
     * Must add the same optional keys under the same conditions as the JSON form, so the two stay
     * in step.
     */
    override fun getAsJsonString(): Map<*, *> {
        val map: HashMap<String, Any> = hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "lat" to lat,
            "lon" to lon
        )
        // The null checks also let these nullable vals smart-cast to the Any values this map
        // holds.
        if (alias != null)
            map["alias"] = alias

        if (validForMinutes != null)
            map["validForMinutes"] = validForMinutes

        if (building_id != null)
            map["building_id"] = building_id

        if (floor != null)
            map["floor"] = floor

        if (forceRecreate != null)
            map["forceRecreate"] = forceRecreate

        return map
    }

    override fun getMethodName(): String {
        return "ShareLocation"
    }
}
