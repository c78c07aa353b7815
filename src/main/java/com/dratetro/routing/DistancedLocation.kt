/*
 * Holds a coordinate with a distance value and compares by position only. equals ignores distance
 * and accepts a DistancedLocation, Coordinates, Coordinate, Location or Locations with the same
 * latitude and longitude, so Route.snapRouteEnds can compare a provider result directly with a
 * start coordinate. hashCode uses the same two fields.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Location
import com.dratetro.base.data.Locations

data class DistancedLocation(
    val latitude: Double,
    val longitude: Double,
    val distance: Double
) {
    /**
     * Builds a new Coordinate on each read.
     */
    val coordinates: Coordinates
        get() = Coordinate(latitude, longitude)

    override fun equals(other: Any?): Boolean {
        if (other is DistancedLocation) {
            return this.latitude == other.latitude && this.longitude == other.longitude
        }
        if (other is Coordinates) {
            return this.latitude == other.latitude && this.longitude == other.longitude
        }
        if (other is Coordinate) {
            return this.latitude == other.latitude && this.longitude == other.longitude
        }
        if (other is Location) {
            return this.latitude == other.latitude && this.longitude == other.longitude
        }
        if (other is Locations) {
            return this.latitude == other.latitude && this.longitude == other.longitude
        }
        return false
    }

    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

}
