/*
 * Error callback that removes the waiters registered for one Params from the provider's semaphore
 * and passes the error to each one. A null result from removeAll notifies nobody.
 */
package com.dratetro.app.android.dratetro.core

internal class LoadCategoriesErrorNotifier(
        private val provider: DestinationsListProvider,
        private val params: DestinationsListProvider.Params
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        this.notifyError(e)
    }

    private fun notifyError(e: Throwable) {
        this.provider.semaphore
                .removeAll(this.params)
                ?.forEach { it.onError(e) }
    }

}
