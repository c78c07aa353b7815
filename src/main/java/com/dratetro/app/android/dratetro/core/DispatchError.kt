/*
 * Fails every waiter queued under one download key with the same throwable, so that key's entry is
 * cleared from ImageProvider.downloadSemaphore.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.Image

internal class DispatchError(private val key: Triple<Image.Type, Int, Any>) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // The removal runs under the semaphore's lock, so only one caller gets the waiters for
        // this key; the callbacks run after the lock is released, and a missing key does nothing.
        synchronized(ImageProvider.downloadSemaphore) { ImageProvider.downloadSemaphore.remove(key) }?.apply { this.forEach { it.onError(e) } }
    }

}
