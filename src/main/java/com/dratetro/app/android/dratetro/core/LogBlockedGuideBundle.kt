/*
 * Logs a warning tagged with ImageProvider's simple class name; the throwable itself is not
 * logged.
 */
package com.dratetro.app.android.dratetro.core

import timber.log.Timber

internal object LogBlockedGuideBundle : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.tag(ImageProvider::class.java.simpleName).w("Guide image bundle blocked for too long")
    }

}
