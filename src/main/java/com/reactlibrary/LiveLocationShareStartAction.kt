/*
 * Starts a live location share for one guide ID: the manager's current latitude, longitude and
 * floor go to the share provider, and ShareStartPinObserver resolves the promise with the pin it
 * emits.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.base.data.Location
import com.facebook.react.bridge.Promise

class LiveLocationShareStartAction(private val manager: DratetroManager, private val provider: ShareProvider, private val promise: Promise): (Long) -> Unit {

    override fun invoke(guideID: Long) {
        val position = manager.position
        // Without a known position nothing is shared here and the promise is rejected.
        if (position != null) {
            // guideID.toInt() keeps only the low 32 bits, so an ID outside the Int range wraps to
            // a different value.
            provider.shareLocation(
                guideID.toInt(),
                Location(
                    position.latitude,
                    position.longitude,
                    manager.currentFloor
                ),
                ShareStartPinObserver(promise)
            )
        } else {
            promise.reject(IllegalStateException("No known position"))
        }
    }

}
