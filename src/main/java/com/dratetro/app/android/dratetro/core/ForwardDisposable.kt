/*
 * Hands the disposable kept in a shared holder to an observer and records that the observer has
 * been subscribed.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref

internal class ForwardDisposable(
        private val holder: Ref.ObjectRef<Disposable?>,
        private val observer: Observer<Frontend.ImageResource>,
        private val subscribed: Ref.BooleanRef
) : (Disposable) -> Unit {

    /**
     * The disposable passed in is ignored and the holder's value is used instead, so
     * StoreDisposable must have filled the holder first.
     */
    override fun invoke(disposable: Disposable) {
        // If the holder is still null, onSubscribe is not called and the subscribed flag stays
        // false.
        holder.element?.apply {
            observer.onSubscribe(this)
            subscribed.element = true
        }
    }

}
