/*
 * Holds a latitude/longitude pair that stays serializable but is deprecated in favor of Location.
 */
package com.dratetro.locationsharing.model

import kotlinx.serialization.Serializable

@Deprecated(
    message = "Use one of the newer structures, e.g. Location or Coordinate",
    replaceWith = ReplaceWith("Location", "com.dratetro.base.data.Location"))
@Serializable
class LatLon(val lat: Double, val lon: Double)
