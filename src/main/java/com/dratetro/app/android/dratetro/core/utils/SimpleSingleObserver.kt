/*
 * Base SingleObserver that logs errors and subscription through Timber and leaves onSuccess to
 * subclasses; DisposingSimpleSingleObserver registers the Disposable.
 */
package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber

abstract class SimpleSingleObserver<T> : SingleObserver<T> {

    override fun onError(e: Throwable) {
        Timber.e(e, "Error while observing")
    }

    override fun onSubscribe(d: Disposable) {
        Timber.v("Subscribing")
    }
}
