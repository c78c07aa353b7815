package com.dratetro.app.android.dratetro.core.helper

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * Observer that logs errors with the given message and tag; subclasses handle the values.
 */
abstract class LoggingObserver<T>(private val errorMessage: String, private val tag: String) : Observer<T> {

    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {
        Timber.tag(tag).e(e, errorMessage)
    }

    override fun onComplete() {
        Timber.tag(tag).v("Completed")
    }
}
