/*
 * Holds a named point and exposes its name and its coordinates' latitude and longitude through
 * ITag.
 */
package com.dratetro.base.routing

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates

data class Tag(
    val displayName: String,
    val coordinates: Coordinates,
) : ITag {

    /**
     * Wraps the two numbers in a Coordinate so callers need not build one themselves.
     */
    constructor(displayName: String, latitude: Double, longitude: Double) :
            this(displayName, Coordinate(latitude, longitude))

    override val displayname: String
        get() = displayName

    override val latitude: Double
        get() = coordinates.latitude
    override val longitude: Double
        get() = coordinates.longitude

}
