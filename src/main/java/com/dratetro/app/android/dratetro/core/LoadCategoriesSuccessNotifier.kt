/*
 * Success callback that removes the waiters registered for one Params from the provider's
 * semaphore and gives each one the loaded category list. A null result from removeAll notifies
 * nobody.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend

internal class LoadCategoriesSuccessNotifier(
        private val provider: DestinationsListProvider,
        private val params: DestinationsListProvider.Params
) : (List<Frontend.Category>) -> Unit {

    override fun invoke(list: List<Frontend.Category>) {
        this.notifySuccess(list)
    }

    private fun notifySuccess(list: List<Frontend.Category>) {
        this.provider.semaphore
                .removeAll(this.params)
                ?.forEach { it.onSuccess(list) }
    }

}
