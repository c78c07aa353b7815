/*
 * Logs at verbose level under the "Campaign" tag; the Disposable it receives is not used.
 */
package com.dratetro.app.android.dratetro.core

import io.reactivex.disposables.Disposable

import timber.log.Timber

internal object NoUpdateLogger : (Disposable) -> Unit {
    override fun invoke(p1: Disposable) {
        Timber.tag("Campaign").v("No Campaign update needed")
    }
}
