/*
 * Serializable position given by latitude, longitude and floor; JSON input may also use the short
 * keys lat and lon.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class Location constructor(
    @JsonNames("lat")
    override val latitude: Double,

    @JsonNames("lon")
    override val longitude: Double,

    override val floor: Int
) : Locations() {
    /**
     * Copies the coordinates' latitude and longitude and adds the floor.
     */
    constructor(coordinates: Coordinates, floor: Int)
            : this(coordinates.latitude, coordinates.longitude, floor)
}
