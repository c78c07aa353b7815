/*
 * Overrides only onSuccess, resolving the promise with the emitted pin.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.utils.SimpleSingleObserver
import com.facebook.react.bridge.Promise

class ShareStartPinObserver(private val promise: Promise) : SimpleSingleObserver<String>() {

    override fun onSuccess(pin: String) {
        promise.resolve(pin)
    }

}
