/*
 * Logs a warning naming the image type, its key and the error message when a download fails.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.Image
import timber.log.Timber

internal class LogDownloadFailure(
        private val type: Image.Type,
        private val key: Any
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // Only e.message is logged, not the stack trace, so a throwable without a message prints
        // as null.
        Timber.w("Failed to download %s image (%s) due to %s", type, key, e.message)
    }

}
