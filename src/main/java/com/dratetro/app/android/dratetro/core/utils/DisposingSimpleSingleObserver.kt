package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

/**
 * An Observer that adds its subscription to the given container for disposal
 */
abstract class DisposingSimpleSingleObserver<T>(private val container: DisposableContainer) : SimpleSingleObserver<T>() {

    override fun onSubscribe(d: Disposable) {
        // The base call keeps the logging. The container holds the disposable so its owner can
        // cancel this subscription with the rest.
        super.onSubscribe(d)
        container.add(d)
    }

}
