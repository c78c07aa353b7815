package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

/**
 * An Observer that adds its subscription to the given container for disposal
 */
abstract class DisposingSimpleObserver<T>(private val container: DisposableContainer) : SimpleObserver<T>() {

    override fun onSubscribe(d: Disposable) {
        // The base call keeps the subscribe logging. Adding the disposable lets the container's
        // owner cancel this subscription along with the others.
        super.onSubscribe(d)
        container.add(d)
    }

}
