/*
 * Holds one serializable estimate of where the user is, with its source type and a sticky flag. An
 * integer source code is mapped onto Type either by direct index in the secondary constructor or
 * through the bounds-checked get.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
data class UserPosition(
    override val latitude: Double,
    override val longitude: Double,
    override val floor: Int,
    override val bearing: Double,
    override val inaccuracy: Double,

    val type: Type,
    val sticky: Boolean = false
) : Positions() {

    /**
     * Copies latitude, longitude and floor from the given location and uses type as a direct index
     * into Type.values(), with no fallback.
     */
    constructor(
        location: Locations,
        bearing: Double,
        inaccuracy: Double,
        type: Int,
        sticky: Boolean = false
    ) : this(
        location.latitude,
        location.longitude,
        location.floor,
        bearing,
        inaccuracy,
        Type.values()[type],
        sticky
    )

    enum class Type {
        IS_GPS_LOCATION,
        IS_ULTRASONIC_LOCATION,
        IS_WIFI_RTT_LOCATION,
        IS_INDOOR_LOCATION,
        IS_STEP_DETECTED_LOCATION,
        IS_FORCED_POSITION,
        UNKNOWN;

        companion object {
            /**
             * With seven constants, any idx of 7 or more yields UNKNOWN, while e.g. idx 2 yields
             * IS_WIFI_RTT_LOCATION.
             */
            fun get(idx: Int) =
                if (idx < values().size) values()[idx]
                else UNKNOWN
        }
    }

}
