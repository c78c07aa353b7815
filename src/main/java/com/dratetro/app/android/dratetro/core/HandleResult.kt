/*
 * Acts on a resource that carries a flag, using the same holder and subscribed flag as
 * StoreDisposable and ForwardDisposable.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref

internal class HandleResult(
        private val source: Observable<Frontend.ImageResource>,
        private val observer: Observer<Frontend.ImageResource>,
        private val holder: Ref.ObjectRef<Disposable?>,
        private val subscribed: Ref.BooleanRef
) : (Pair<Frontend.ImageResource, Boolean>) -> Unit {

    // A flagged result subscribes the observer to the source; otherwise the stored disposable is handed over
    override fun invoke(pair: Pair<Frontend.ImageResource, Boolean>) {
        // The mappers in this package always build pairs with false, so their results take the
        // else branch.
        if (pair.second) {
            // An error from the source becomes an empty completion, and the subscribed flag is not
            // set on this path.
            source.onErrorResumeNext(Observable.empty()).subscribe(observer)
        } else {
            // A null holder skips the hand-over and leaves subscribed false.
            holder.element?.apply {
                observer.onSubscribe(this)
                subscribed.element = true
            }
        }
    }

}
