/*
 * Saves a subscription's disposable into a shared holder, which ForwardDisposable and HandleResult
 * later pass to the observer.
 */
package com.dratetro.app.android.dratetro.core

import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref

internal class StoreDisposable(private val holder: Ref.ObjectRef<Disposable?>) : (Disposable) -> Unit {

    override fun invoke(disposable: Disposable) {
        // Any earlier disposable is overwritten without being disposed.
        holder.element = disposable
    }

}
