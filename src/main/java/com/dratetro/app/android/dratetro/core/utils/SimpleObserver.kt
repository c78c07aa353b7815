/*
 * Base Observer that logs completion, errors and subscription through Timber and leaves onNext to
 * subclasses; DisposingSimpleObserver adds the Disposable to a container.
 */
package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import timber.log.Timber

abstract class SimpleObserver<T> : Observer<T> {

    override fun onComplete() {
        Timber.d("Done observing")
    }

    override fun onError(e: Throwable) {
        Timber.e(e, "Error while observing")
    }

    override fun onSubscribe(d: Disposable) {
        Timber.v("Subscribing")
    }
}
