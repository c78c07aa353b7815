/*
 * Logs any Throwable at Timber's wtf level under tag CoreModule, for use as a catch-all error
 * consumer.
 */
package com.reactlibrary

import timber.log.Timber

object ErrorLogger : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.tag("CoreModule").wtf(e, "Unhandled reactive error! This indicates that the `onError` of the subscriber is missing.")
    }

}
