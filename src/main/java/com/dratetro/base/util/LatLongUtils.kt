/*
 * Converts between degrees and radians and computes the distance and bearing between two
 * latitude/longitude points on a sphere.
 */
package com.dratetro.base.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

class LatLongUtils {
    companion object {
        fun rad(deg: Double): Double {
            return (deg * PI) / 180
        }

        fun deg(rad: Double): Double {
            return (rad * 180) / PI
        }

        /**
         * Truncates x to an integer before subtracting y times floor(x / y), then takes the
         * absolute value, e.g. x = 7.9 and y = 3 give |7 - 6| = 1.
         */
        fun mod(x: Double, y: Int): Double {
            return abs((x.toInt() - y * floor(x / y)))
        }

        /**
         * Takes longitude before latitude, the reverse of azimuth's parameter order.
         */
        fun distance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
            val theta: Double
            val c: Double

            if (lat1 == lat2 && lon1 == lon2) return 0.0

            theta = lon2 - lon1

            // Spherical law of cosines, giving the cosine of the central angle between the points.
            c = sin(rad(lat1)) * sin(rad(lat2)) + cos(rad(lat1)) * cos(rad(lat2)) * cos(rad(theta))

            // Clamping stops rounding from pushing c outside acos's domain, which would give NaN;
            // the angle is then scaled by 6378137.
            return acos(c.coerceIn(-1.0, 1.0)) * 6378137
        }

        /**
         * Takes latitude before longitude, unlike distance.
         */
        fun azimuth(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            var azimuth: Double
            var dlon: Double
            var y: Double

            dlon = rad(lon2) - rad(lon1)
            // y is the difference in Mercator-stretched latitude, so the bearing follows a rhumb
            // line.
            y = ln(
                    tan((PI /* = 180° */) / 4 + rad(lat2) / 2)
                            /
                            tan((PI /* = 180° */) / 4 + rad(lat1) / 2)
            )

            // Takes the shorter way round, e.g. a dlon of 3π/2 becomes -π/2.
            if (abs(dlon) > PI /* 180° */) {
                dlon = if (dlon > 0.0) {
                    -1 * (2 * PI /* 360° */ - dlon)
                } else {
                    2 * PI /* 360° */ + dlon
                }
            }

            azimuth = deg(atan2(dlon, y))
            // Normalizes to 0..360 and then adds 180, reversing the bearing: atan2(0, positive y)
            // gives 0, which comes out as 180.
            return ((azimuth + 360.0 /* 360° */) % 360 + 180) % 360
        }
    }
}
