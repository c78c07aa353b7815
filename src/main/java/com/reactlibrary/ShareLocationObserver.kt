/*
 * Bridges a single pin result to a promise: success resolves with the pin, while an error rejects
 * it and logs the failure along with the ReadableMap it was built with.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.utils.SimpleSingleObserver
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import timber.log.Timber

class ShareLocationObserver(private val promise: Promise, private val map: ReadableMap): SimpleSingleObserver<String>() {

    override fun onSuccess(pin: String) {
        promise.resolve(pin)
    }

    override fun onError(e: Throwable) {
        promise.reject(e)
        Timber.e(e, "Failed to share location " + map)
    }

}
