/*
 * Base MaybeObserver that logs completion, errors with their throwable, and subscription through
 * Timber, leaving onSuccess to subclasses; the Disposable is not kept.
 */
package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.MaybeObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber

abstract class SimpleMaybeObserver<T> : MaybeObserver<T> {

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
