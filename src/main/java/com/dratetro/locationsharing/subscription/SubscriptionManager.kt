/*
 * Tracks active subscriptions and keeps them in step with the shared job list in
 * ClientConfiguration and with the WorkerLauncher. Adding a subscription links it back to this
 * manager, refreshes it, registers it as a job and starts the worker. Removal drops it from both
 * lists and saves the jobs.
 */
package com.dratetro.locationsharing.subscription

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.worker.WorkerLauncher

class SubscriptionManager(private val shareWorker: WorkerLauncher) {
    val subscriptions = mutableListOf<Subscription>()

    fun add(subscription: Subscription) {
        // A subscription that is already unsubscribed is refused with a printed warning, so it
        // never reaches the job list.
        if (!subscription.isUnsubscribed.value) {
            subscription.subscriptionManager = this@SubscriptionManager
            subscriptions.add(subscription)
            subscription.update()
            ClientConfiguration.jobs.add(subscription)
            shareWorker.start()
        } else {
            println("Warning: This subscription was already unsubscribed")
        }
    }

    fun pause() {
        shareWorker.pause()
    }

    internal fun remove(subscription: Subscription) {
        subscriptions.remove(subscription)
        ClientConfiguration.jobs.remove(subscription)
        LocationSharing.persistence.save(ClientConfiguration.jobs)
    }

    fun requestImminentUpdate(subscription: Subscription) {
        subscription.update()
    }

    fun resume() {
        shareWorker.resume()
    }

    fun start() {
        shareWorker.start()
    }

    fun stop() {
        shareWorker.pause()
        subscriptions.clear()
    }
}
