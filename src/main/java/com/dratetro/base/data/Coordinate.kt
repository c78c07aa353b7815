/*
 * A serializable latitude/longitude pair; decoding also accepts "lat", "lng" or "lon" keys.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class Coordinate(
    @JsonNames("lat") override val latitude: Double,
    @JsonNames("lng", "lon") override val longitude: Double
) : Coordinates()
