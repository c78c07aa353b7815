/*
 * Extends ShareManager to relay asset location updates to React Native. On construction it starts
 * fetching assets when a user token exists. Each successful update is converted to bridge maps
 * with Utils.toMap and emitted as an ASSET_UPDATED event through MSREventBridgeModule. Errors and
 * subscriptions are only logged.
 */
package com.reactlibrary.assets

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.assets.ShareManager
import com.dratetro.base.data.Event
import com.dratetro.locationsharing.model.asset.responses.Asset
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.reactlibrary.Utils
import io.reactivex.disposables.Disposable
import net.mischneider.MSREventBridgeModule
import timber.log.Timber

@Keep
class ReactNativeShareManager(val context: ReactApplicationContext): ShareManager() {

    init {
        // Both runnables use whichever activity is current when they run, and do nothing when
        // there is none.
        val handler = Handler(Looper.getMainLooper())
        val track = Runnable { context.currentActivity?.let { doTrack(it) } }

        // An object expression rather than a lambda, so that run() can hand getAssets a reference
        // to this same runnable.
        val fetchAssets = object: Runnable {
            override fun run() {
                context.currentActivity?.let { activity -> getAssets(handler, this, track, activity) }
            }
        }

        // Without a user token nothing is fetched. With one, a current activity must exist when
        // the manager is constructed, or the !! throws.
        DratetroManager.getInstance().userToken?.let { getAssets(handler, fetchAssets, track, context.currentActivity!!) }
    }

    override fun onError(asset: Asset, e: Throwable) {
        // Joins the alias and message with no separator, so alias ab with message timeout logs
        // abfailed with timeout.
        Timber.e("%s%s%s", asset.assetAlias, "failed with ", e.message)
    }

    override fun onSubscribe(asset: Asset, d: Disposable) {
        Timber.d("##ASSET## Did subscribe to an asset")
    }

    override fun onSuccess(asset: Asset, location: RequestSharedLocationResponse) {
        Timber.d("##ASSET## Recevied an Update for an Asset %s", asset.assetAlias)

        val map = WritableNativeMap()
        map.putMap("asset", Utils.toMap(asset))
        map.putMap("share", Utils.toMap(location))

        // Emits the payload as an object with asset and share keys, each holding the Gson-derived
        // map of that object.
        MSREventBridgeModule.getInstance(context).emitEvent(Event.Key.ASSET_UPDATED.key, map)
    }
}
