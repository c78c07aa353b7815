/*
 * Subscription callback that passes the Disposable to each waiter registered for one Params. It
 * uses get, not removeAll, which leaves those waiters for the success or error callback.
 */
package com.dratetro.app.android.dratetro.core

import io.reactivex.disposables.Disposable

internal class LoadCategoriesSubscribedNotifier(
        private val provider: DestinationsListProvider,
        private val params: DestinationsListProvider.Params
) : (Disposable) -> Unit {

    override fun invoke(disposable: Disposable) {
        this.notifySubscribed(disposable)
    }

    private fun notifySubscribed(disposable: Disposable) {
        this.provider.semaphore.get(this.params).forEach { it.onSubscribe(disposable) }
    }

}
