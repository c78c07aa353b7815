/*
 * Geometry helpers on latitude/longitude pairs, used by Route and Navigator. The vector helpers
 * and nearestPointOnSegment treat degrees as flat x/y values. azimuth follows a Mercator rhumb
 * line, bearing gives a great-circle initial bearing, and distance applies the spherical law of
 * cosines scaled by EQUATORIAL_RADIUS.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates
import com.dratetro.utils.Maths
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log
import kotlin.math.sin
import kotlin.math.tan

object GeodeticUtils {

    fun add2(p: Coordinates, p0: Coordinates): Coordinates {
        return Coordinate(p.latitude + p0.latitude, p.longitude + p0.longitude)
    }

    fun dot2(p0: Coordinates, p1: Coordinates): Double {
        return p0.latitude * p1.latitude + p0.longitude * p1.longitude
    }

    fun multiply2(p: Coordinates, value: Double): Coordinates {
        return Coordinate(p.latitude * value, p.longitude * value)
    }

    /**
     * Projects [p] onto the segment from [p0] to [p1], clamped to the segment's end points.
     */
    fun nearestPointOnSegment(p0: Coordinates, p1: Coordinates, p: Coordinates): Coordinates {
        // Example: p0 (0,0), p1 (0,2) and p (1,1) give projection 2 and lengthSquared 4, so the
        // result is (0,1). When p0 equals p1, both values are 0 and p0 is returned.
        val v: Coordinates = Coordinate(p1.latitude - p0.latitude, p1.longitude - p0.longitude)
        val w: Coordinates = Coordinate(p.latitude - p0.latitude, p.longitude - p0.longitude)
        val projection = dot2(w, v)
        val lengthSquared = dot2(v, v)
        if (projection <= 0) {
            return p0
        }
        if (lengthSquared <= projection) {
            return p1
        }
        return add2(p0, multiply2(v, (projection / lengthSquared)))
    }

    /**
     * Returns the rhumb-line azimuth from the second point towards the first, in degrees
     * within [0, 360).
     */
    fun azimuth(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLong = Maths.rad(lon2) - Maths.rad(lon1)
        val dPhi = log(
            tan(Maths.rad(lat2) / 2.0 + PI / 4.0) / tan(Maths.rad(lat1) / 2.0 + PI / 4.0),
            E
        )
        // Wraps the longitude difference into [-π, π], so a pair of points across the antimeridian
        // is measured the short way round.
        val azimuth = if (abs(dLong) > PI)
            if (dLong > 0.0) -(2.0 * PI - dLong) else (2.0 * PI + dLong) else dLong
        // Example: (0,0) and (0,1) give dLong > 0 and dPhi 0, so atan2 yields 90 degrees, and
        // adding 180 returns 270.
        return ((Maths.deg(atan2(azimuth, dPhi)) + 360.0) % 360.0 + 180) % 360.0
    }

    fun azimuth(location1: Coordinates, location2: Coordinates): Double {
        return azimuth(
            location1.latitude,
            location1.longitude,
            location2.latitude,
            location2.longitude
        )
    }

    /**
     * Takes longitude before latitude. Computes the initial great-circle bearing from point 1 to
     * point 2, turns it by 180 degrees, reduces it with Maths.mod by 360 and truncates the result
     * to Int.
     */
    fun bearing(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Int {
        val y = sin(Maths.rad(lon2 - lon1)) * cos(Maths.rad(lat2));
        val x = (cos(Maths.rad(lat1)) * sin(Maths.rad(lat2))) - (sin(Maths.rad(lat1)) * cos(Maths.rad(lat2)) * cos(Maths.rad(lon2 - lon1)));
        return Maths.mod(Maths.deg(atan2(y, x)) - 180, 360.0).toInt();
    }

    fun bearing(location1: Coordinates, location2: Coordinates): Int {
        // Reorders the Coordinates into the longitude-first argument order.
        return bearing(location1.longitude, location1.latitude, location2.longitude, location2.latitude)
    }

    const val EQUATORIAL_RADIUS = 6378137.0

    fun distance(location1: Coordinates, location2: Coordinates): Double {
        // Identical points return 0 before acos is reached. Rounding can push the cosine just
        // above 1, where acos returns NaN, and that case is also reported as 0; other results are
        // in the radius's unit, metres.
        return if (location1.latitude == location2.latitude && location1.longitude == location2.longitude) {
            0.0
        }
        else{
            val result = acos(sin(Maths.rad(
                location1.latitude
            ))* sin(Maths.rad(
                location2.latitude
            ))+cos(Maths.rad(
                location1.latitude
            ))* cos(Maths.rad(
                location2.latitude
            ))* cos(Maths.rad(
                (location2.longitude - location1.longitude)
            )))
            if (result.isNaN()) {
                0.0
            }
            else{
                result * EQUATORIAL_RADIUS
            }
        }
    }
}
