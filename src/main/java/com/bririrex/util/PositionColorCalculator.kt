/*
 * Chooses the color of the user-position marker from the kind of position fix, with state held in
 * one shared object across calls. Indoor, ultrasonic and GPS fixes use the GNSS color, and Wi-Fi
 * RTT fixes use the RTT color. Any other type keeps the current color until the position timeout
 * has passed since the last change or repeat, then falls back to the step color.
 */
package com.bririrex.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.base.data.UserPosition
import com.bririrex.R

object PositionColorCalculator {

    private var lastUpdateTime: Long = System.currentTimeMillis()
        /**
         * Int.MIN_VALUE marks that no color has been resolved yet; the first call fills it with
         * the step color.
         */
        private var currentColor: Int = Int.MIN_VALUE
            private var currentType: UserPosition.Type = UserPosition.Type.UNKNOWN

            fun calculateColor(userPosition: UserPosition, context: Context): Int {
        if (currentColor == Int.MIN_VALUE) {
            currentColor = ContextCompat.getColor(context, R.color.map_marker_location_step)
        }
        // A repeated type only refreshes the timestamp, which delays the step-color fallback.
        if (currentType == userPosition.type) {
            lastUpdateTime = System.currentTimeMillis()
            // no color update just deliver current color
        } else if (UserPosition.Type.IS_INDOOR_LOCATION == userPosition.type) {
            currentColor = ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            lastUpdateTime = System.currentTimeMillis()
            currentType = userPosition.type
        } else if (UserPosition.Type.IS_ULTRASONIC_LOCATION == userPosition.type) {
            currentColor = ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            lastUpdateTime = System.currentTimeMillis()
            currentType = userPosition.type
        } else if (UserPosition.Type.IS_GPS_LOCATION == userPosition.type) {
            lastUpdateTime = System.currentTimeMillis()
            currentColor = ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            currentType = userPosition.type
        } else if (UserPosition.Type.IS_WIFI_RTT_LOCATION == userPosition.type) {
            currentColor = ContextCompat.getColor(context, R.color.map_marker_location_rtt)
            lastUpdateTime = System.currentTimeMillis()
            currentType = userPosition.type
        } else {
            // Only other types reach here, and the color resets only once the timeout has elapsed
            // since the last refresh.
            if (System.currentTimeMillis() - lastUpdateTime > TimeOut.USER_POSITION.get().toMillis()) {
                // fall back to step color
                currentColor = ContextCompat.getColor(context, R.color.map_marker_location_step)
                lastUpdateTime = System.currentTimeMillis()
                currentType = UserPosition.Type.UNKNOWN
            }
        }
        return currentColor
    }
}
