/*
 * Keeps one live location subscription per asset of the account. getAssets asks ShareProvider for
 * the assets, stores them in currentAssets and schedules the caller's location and asset-refresh
 * tasks on the handler. doTrack then cancels every earlier subscription and opens a fresh one for
 * each stored asset. Each subscription hands new locations to the subclass through onSuccess and
 * removes itself from activeSubscriptions when location resolution fails. doTrack tracks nothing
 * until a getAssets call has succeeded.
 */
package com.dratetro.app.android.dratetro.core.assets

import android.app.Activity
import android.os.Handler
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.locationsharing.model.asset.responses.Asset
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.locationsharing.subscription.Subscription
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import timber.log.Timber

abstract class ShareManager
{
    // Copy-on-write iteration runs over a snapshot, so a failure callback removing its entry while
    // doTrack loops does not throw.
    var activeSubscriptions: CopyOnWriteArrayList<Subscription> = CopyOnWriteArrayList()
    // Null until the first successful getAssets; doTrack skips tracking while it is null.
    var currentAssets: Array<Asset>? = null
    var tracking = 0

    abstract fun onError(asset: Asset, e: Throwable)
    abstract fun onSuccess(asset: Asset, location: RequestSharedLocationResponse)
    abstract fun onSubscribe(asset: Asset, d: Disposable)

    @Keep
    private fun track(activity: Activity, asset: Asset)
    {
        // One anonymous subscription per asset, keyed by the asset alias and typed as an asset
        // location.
        object : Subscription(asset.assetAlias, locationType = Subscription.LocationType.ASSET)
        {
            override fun onLocationSharingDidEnd(alias: String) = Timber.d("##ASSET## onLocationSharingDidEnd")

            override fun onLocationResolutionDidFail(errorCode: Int, msg: String)
            {
                Timber.e("##ASSET## Failed with Code %d and Reason %s", errorCode, msg)
                // Dropping it from the list first means a later doTrack no longer touches a
                // subscription that has already failed.
                activeSubscriptions.remove(this)
                unsubscribe()
            }

            override fun onNewLocationAquired(sharedLocation: RequestSharedLocationResponse)
            {
                Timber.d("##ASSET## Retrieved a new Asset Location")
                // The captured asset tells the subclass which asset the location belongs to.
                onSuccess(asset, sharedLocation)
            }
        }.also {
            // Registered with sharing and then recorded, so the next doTrack can cancel it.
            ShareProvider.getInstance(ShareProvider.CreationParameter(activity)).sharing.subscribe(it)
            activeSubscriptions.add(it)
        }
    }

    fun doTrack(activity: Activity)
    {
        // Old subscriptions are cancelled before the list is cleared; otherwise they would keep
        // delivering locations next to the new ones.
        activeSubscriptions.forEach { it.unsubscribe() }
        activeSubscriptions.clear()

        currentAssets?.forEach { track(activity, it) }
    }

    companion object
    {
        // Delays in milliseconds: 100 ms before the first location update, 120000 ms (2 minutes)
        // between asset refreshes, 10000 ms (10 seconds) before retrying a failed fetch.
        const val UPDATE_LOCATION_INTERVAL = 100L
        const val UPDATE_ASSETTASK_DELAY = 2 * 60 * 1000L
        const val UPDATE_ASSETTASK_INTERVAL = 10L * 1000L
    }

    /**
     * Pulls all assets and new Assets after some time from Backend to keep Assets up to date
     */
    @Keep
    fun getAssets(handler: Handler, updateAssetsTasks: Runnable, updateLocationsTask: Runnable, activity: Activity)
    {
        ShareProvider.getInstance(ShareProvider.CreationParameter(activity)).getAssetsOfAccount(object : SingleObserver<Array<Asset>>
        {
            override fun onSubscribe(d: Disposable) = Timber.tag(this::class.java.simpleName).d("Subscribed to new Assets")

            override fun onSuccess(assets: Array<Asset>)
            {
                Timber.tag(this::class.java.simpleName).d("Recevied " + assets.size + " Assets")
                currentAssets = assets

                // On success the location task runs almost at once and the asset list is refreshed
                // two minutes later.
                handler.postDelayed(updateLocationsTask, UPDATE_LOCATION_INTERVAL)
                handler.postDelayed(updateAssetsTasks, UPDATE_ASSETTASK_DELAY)
            }

            override fun onError(e: Throwable)
            {
                Timber.tag(this::class.java.simpleName).e("Failed to aquire Assets")
                // On failure only the asset fetch is retried, sooner than the normal refresh.
                handler.postDelayed(updateAssetsTasks, UPDATE_ASSETTASK_INTERVAL)
            }
        })
    }
}
