/*
 * Delivers a finished image resource to every waiter queued under one download key, clearing that
 * key from ImageProvider.downloadSemaphore in the same step.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.base.data.Image

internal class DispatchResource(
        private val key: Triple<Image.Type, Int, Any>
) : (Frontend.ImageResource) -> Unit {

    override fun invoke(resource: Frontend.ImageResource) {
        // The removal is done under the lock and onNext runs outside it; if the key was already
        // removed, for example by DispatchError, the resource is dropped.
        synchronized(ImageProvider.downloadSemaphore) { ImageProvider.downloadSemaphore.remove(key) }?.apply { this.forEach { it.onNext(resource) } }
    }

}
