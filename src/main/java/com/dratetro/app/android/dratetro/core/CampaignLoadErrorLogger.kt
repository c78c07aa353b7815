/*
 * Logs a failed campaign fetch from the backend as a warning, with the throwable attached.
 */
package com.dratetro.app.android.dratetro.core

import timber.log.Timber

internal object CampaignLoadErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.w(
                error,
                "Failed to retrieve Campaigns from backend"
        )
    }
}
