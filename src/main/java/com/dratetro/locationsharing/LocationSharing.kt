/*
 * Serves as the single entry point of the location-sharing library. Constructing it publishes
 * itself, the configuration, the persistence and the worker launcher through companion properties
 * that other code reads. It also builds a subscription manager and a share manager on that same
 * worker launcher. Every lifecycle callback passes through to both managers, subscriptions first:
 * onCreate starts them and returns the persisted entries, and onStop saves the jobs. The public
 * API methods only forward to the given job's execute or to static helpers, so a LocationSharing
 * must be constructed before anything reads the companion properties.
 */
package com.dratetro.locationsharing

import com.dratetro.base.data.GuideLocation
import com.dratetro.locationsharing.asset.AddAttributeToAsset
import com.dratetro.locationsharing.asset.CreateAsset
import com.dratetro.locationsharing.asset.DeleteAsset
import com.dratetro.locationsharing.asset.FindAsset
import com.dratetro.locationsharing.asset.GetAssetsOfAccount
import com.dratetro.locationsharing.asset.RemoveAttributeFromAsset
import com.dratetro.locationsharing.asset.ShareAsset
import com.dratetro.locationsharing.asset.UnshareAsset
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.ShareProperties
import com.dratetro.locationsharing.networking.Unified
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.locationsharing.persistence.Persistence
import com.dratetro.locationsharing.routing.MultiRoute
import com.dratetro.locationsharing.sharing.CreateShareLocation
import com.dratetro.locationsharing.sharing.ShareManager
import com.dratetro.locationsharing.sharing.SharedShare
import com.dratetro.locationsharing.subscription.Subscription
import com.dratetro.locationsharing.subscription.SubscriptionManager
import com.dratetro.locationsharing.worker.WorkerLauncher

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.until

class LocationSharing(conf: Configuration, workerLauncher: WorkerLauncher, persistenceConf: Persistence) {
    init {
        // Each construction overwrites all four companion references, so the most recently created
        // instance is the one every reader sees.
        instance = this
        configuration = conf
        persistence = persistenceConf
        activeWorker = workerLauncher
    }


    /**
     * Kotlin runs init blocks and property initializers in textual order, so both managers are
     * built after the companion properties are assigned.
     */
    private val subscriptionManager: SubscriptionManager = SubscriptionManager(workerLauncher)
    private val shareManager: ShareManager = ShareManager(workerLauncher)

    // region instance passing

    companion object {
        // These are lateinit: reading any of them before a LocationSharing has been constructed
        // throws UninitializedPropertyAccessException.
        lateinit var instance: LocationSharing
        lateinit var configuration: Configuration
        lateinit var persistence: Persistence
        lateinit var activeWorker: WorkerLauncher
    }

    // endregion

    private fun startManagers() {
        subscriptionManager.start()
        shareManager.start()
    }

    private fun stopManagers() {
        subscriptionManager.stop()
        shareManager.stop()
    }

    // region Lifecycle

    fun onCreate(): List<Properties>? {
        // The managers start before loading, so they run even when load returns null, which is
        // then returned as is.
        startManagers()
        // Drops ShareProperties whose validTill lies in the past, measured in whole minutes. For
        // example, validTill five minutes ago gives -5 and is dropped, while validTill ten minutes
        // ahead gives 10 and is kept. Entries of other types, or with no validTill, always pass.
        return persistence.load()?.filter {
            if (it is ShareProperties && it.validTill != null) {
                Clock.System.now().until(it.validTill, DateTimeUnit.MINUTE) >= 0
            } else {
                true
            }
        }
    }

    fun onPause() {
        subscriptionManager.pause()
        shareManager.pause()
    }

    fun onResume() {
        subscriptionManager.resume()
        shareManager.resume()
    }

    fun onDestroy() {
        stopManagers()
    }

    fun onStop() {
        // Saves ClientConfiguration.jobs rather than anything held by the managers; onCreate later
        // reads this back through persistence.load.
        persistence.save(ClientConfiguration.jobs)
    }


    // endregion

    // region Public API
    fun subscribe(subscription: Subscription) {
        subscriptionManager.add(subscription)
    }

    fun beginSharing(share: SharedShare) {
        shareManager.startSharing(share)
    }

    fun endSharing(share: SharedShare) {
        shareManager.endSharing(share)
    }

    fun updateCredentials(clientConf: ClientConfiguration) {
        // Replaces apiClient on the shared companion configuration, so code that reads it through
        // the companion sees the new client from then on.
        LocationSharing.configuration.apiClient = clientConf
    }

    fun status(): List<Subscription> {
        // Returns the manager's own subscriptions property; no copy is made here.
        return subscriptionManager.subscriptions
    }

    /**
     * Create a new asset.
     */
    fun createAsset(asset: CreateAsset) {
        // Like the other asset methods below, this adds nothing around execute; all behaviour
        // lives in the job object passed in.
        asset.execute()
    }

    /**
     * Deletes an existing asset.
     */
    fun deleteAsset(asset: DeleteAsset) {
        asset.execute()
    }

    /**
     * Share an existing asset.
     */
    fun shareAsset(shareAsset: ShareAsset) {
        shareAsset.execute()
    }

    /**
     * Stops the sharing of an asset.
     */
    fun unshareAsset(unshareAsset: UnshareAsset) {
        unshareAsset.execute()
    }

    /**
     * Add arbitrary information to an existing asset.
     */
    fun addAttributeToAsset(addAttribute: AddAttributeToAsset) {
        addAttribute.execute()
    }

    /**
     * Remove arbitrary information of an asset.
     */
    fun removeAttributeFromAsset(removeAttribute: RemoveAttributeFromAsset) {
        removeAttribute.execute()
    }

    /**
     * Runs the given retriever for the assets of the account.
     */
    fun getAssetsOfAccount(retriever: GetAssetsOfAccount) {
        retriever.execute()
    }

    /**
     * Runs the given asset search.
     */
    fun findAsset(searchJob: FindAsset) {
        searchJob.execute()
    }

    /**
     * Requests a multi route.
     */
    fun getMultiRoute(multiRoute: MultiRoute) {
        multiRoute.execute()
    }

    /**
     * Generate a link to share a location.
     * @param location location to share
     * @param onError called upon failure
     * @param onSuccess called with share link upon success
     */
    fun share(location: GuideLocation, onError: ((String) -> Unit)? = null, onSuccess: (link: String) -> Unit) {
        // Passes onError through even when it is null.
        CreateShareLocation.share(location, onError, onSuccess)
    }

    /**
     * Send a request to the rest API using RawApiRequest.
     */
    fun sendUnifiedApiRequest(requests: Array<RawApiRequest>, onComplete: UnifiedRequestCompleted) {
        // Forwards the whole array in one call; completion and failure are reported through
        // onComplete, as RoomAudio.get relies on.
        Unified.unified(requests, onComplete)
    }

    // endregion
}
