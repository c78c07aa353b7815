/*
 * Runs a DelayedWork on the main thread's Handler after a delay given in seconds, which is
 * converted to milliseconds.
 */
package com.dratetro.locationsharing.utils

import android.os.Handler
import android.os.Looper

class Delay {
    fun runDelayed(delay: Int, action: DelayedWork) {
        // delay is given in seconds
        Handler(Looper.getMainLooper()).postDelayed(
            { action.run() },
            delay * 1000L
        )
    }
}
