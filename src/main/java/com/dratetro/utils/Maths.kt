package com.dratetro.utils

import kotlin.math.PI
import kotlin.math.floor

object Maths {
    fun rad(deg: Double): Double = deg * PI / 180.0

    fun deg(rad: Double): Double = rad * 180.0 / PI

    /** Floored modulo: the result has the sign of [y], so mod(-90, 360) is 270. */
    fun mod(x: Double, y: Double): Double = x - y * floor(x / y)

    fun mod(x: Double, y: Int): Double = mod(x, y.toDouble())

    fun mod(x: Int, y: Int): Double = mod(x.toDouble(), y.toDouble())

    /** Signed distance of an angle in degrees to 0 on the circle, in (-180, 180]: 350 gives -10. */
    fun distanceToZero360(angle: Double): Double = mod(angle, 360.0).let { if (it > 180.0) it - 360.0 else it }
}
