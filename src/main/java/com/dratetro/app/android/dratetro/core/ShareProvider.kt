package com.dratetro.app.android.dratetro.core

import android.app.Notification
import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder
import com.dratetro.base.data.Account
import com.dratetro.base.data.GuideLocation
import com.dratetro.base.data.Location
import com.dratetro.locationsharing.Configuration
import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.asset.GetAssetsOfAccount
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.config.PlatformConfiguration
import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.ShareProperties
import com.dratetro.locationsharing.model.SubscriptionProperties
import com.dratetro.locationsharing.model.asset.responses.Asset
import com.dratetro.locationsharing.model.responses.AccountResponse
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.locationsharing.persistence.Persistence
import com.dratetro.locationsharing.sharing.Share
import com.dratetro.locationsharing.sharing.SharedShare
import com.dratetro.locationsharing.subscription.Subscription
import com.dratetro.locationsharing.worker.WorkerLauncher
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposables
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.plus
import kotlinx.datetime.until
import timber.log.Timber

/**
 * The app's access to location sharing: it builds the one [LocationSharing] from the app's API
 * settings and the sharing account, shares the user's position live, follows the shares of others,
 * resolves shares and pins, and lists the account's assets.
 */
class ShareProvider private constructor(private val context: Context, private var token: String?) {

    /**
     * @param context Context (an Activity or the application) to build the provider with
     * @param token API user token for the requests, if one is known
     */
    data class CreationParameter(val context: Context, val token: String? = null)

    /**
     * A followed share: its state, the account sharing it and where it is.
     */
    data class LocationShare(
            val share: com.dratetro.base.data.LocationShare.Metadata?,
            val account: Account?,
            val location: GuideLocation
    )

    private var groupNotification: () -> Notification? = { null }
    private var shareNotification: (SharedShare?) -> Notification? = { null }

    /**
     * Properties of the jobs of an earlier session, loaded by [onCreate].
     */
    private var restored: List<Properties> = emptyList()

    val sharing: LocationSharing = LocationSharing(
            Configuration(clientConfiguration(), platformConfiguration()),
            WorkerLauncher(context),
            Persistence().setContext(context)
    ) // Each use speaks as the account and API user of that moment (an account may be activated later).
        get() = field.also { it.updateCredentials(clientConfiguration()) }

    private fun clientConfiguration(): ClientConfiguration {
        val settings = DratetroManager.getInstance().settingsProvider
        val api = ConfigurationProvider.deprecated?.api
        return ClientConfiguration(
                apiUri = settings.configApiUri + "unified.php",
                apiKey = settings.configApiKey,
                apiVersion = API_VERSION,
                apiUserToken = token ?: DratetroManager.getInstance().userToken,
                // The account's pair once its link was used (token stored), never half of it.
                sharedSecret = Preferences.ACCOUNT_TOKEN.getString(context)?.let { Preferences.ACCOUNT_SECRET.getString(context) } ?: api?.sharingSecret ?: "",
                userToken = Preferences.ACCOUNT_TOKEN.getString(context) ?: api?.sharingUserToken ?: ""
        )
    }

    private fun platformConfiguration() = PlatformConfiguration({ shareNotification(it) }, { groupNotification() })

    /**
     * Uses a new API user token for the requests from now on.
     */
    private fun updateToken(newToken: String) {
        if (newToken != token) {
            token = newToken
            sharing.updateCredentials(clientConfiguration())
        }
    }

    fun setGroupNotification(notification: () -> Notification) {
        groupNotification = notification
        LocationSharing.configuration = LocationSharing.configuration.copy(platform = platformConfiguration())
    }

    fun setShareNotification(notification: (SharedShare?) -> Notification) {
        shareNotification = notification
        LocationSharing.configuration = LocationSharing.configuration.copy(platform = platformConfiguration())
    }

    /**
     * Starts the sharing jobs and loads those of an earlier session (see [restoreSubscriptions]).
     */
    fun onCreate() {
        restored = sharing.onCreate().orEmpty()
    }

    /**
     * Resumes the shares and subscriptions of an earlier session.
     */
    fun restoreSubscriptions(onEnd: (String) -> Unit, share: (LocationShare) -> Unit) {
        restored.forEach { properties ->
            when (properties) {
                is SubscriptionProperties -> sharing.subscribe(Following(properties.alias, properties.getAsset, properties.locationType, { _, _ -> }, onEnd, share))
                is ShareProperties -> sharing.beginSharing(LiveShare(properties.alias, properties.validTill, properties.buildingId, properties.floor, properties.forceRecreate))
                else -> Timber.w("Not restoring %s", properties)
            }
        }
        restored = emptyList()
    }

    /**
     * Shares the user's position for the next minutes, under the alias if given.
     */
    fun startLiveSharing(timeout: Int, alias: String?): Boolean {
        val manager = DratetroManager.getInstance()
        val validTill: Instant? = Clock.System.now().plus(timeout, DateTimeUnit.MINUTE)
        sharing.beginSharing(LiveShare(alias, validTill, manager.currentTag?.buildingID?.toInt(), manager.currentFloor, alias == null))
        return true
    }

    /**
     * Ends the live share with the alias, or all of them for none.
     */
    fun stopLiveSharing(alias: String?) {
        liveShares().filter { alias == null || it.alias == alias }.forEach { sharing.endSharing(it) }
    }

    private fun liveShares() = ClientConfiguration.jobs.filterIsInstance<SharedShare>()

    /**
     * The running live shares.
     */
    fun statusLiveSharing(): List<com.dratetro.base.data.LocationShare.Metadata> = liveShares().map { share ->
        com.dratetro.base.data.LocationShare.Metadata(
                share.alias ?: "",
                share.validTill?.let { Clock.System.now().until(it, DateTimeUnit.MINUTE).toInt() },
                null
        )
    }

    /**
     * The followed shares with their last known location.
     */
    fun subscribeStatus(): List<LocationShare> = sharing.status().mapNotNull { subscription ->
        subscription.lastResponse?.let { toLocationShare(subscription.alias, it) }
    }

    /**
     * Follows the share with the alias.
     */
    fun subscribeTo(alias: String, onFailed: (Int, String) -> Unit, onEnded: (String) -> Unit, share: (LocationShare) -> Unit) {
        sharing.subscribe(Following(alias, false, Subscription.LocationType.USER, onFailed, onEnded, share))
    }

    fun unsubscribeFrom(alias: String) {
        sharing.status().filter { it.alias == alias }.forEach { it.unsubscribe() }
    }

    /**
     * Creates a pin for the location in the Guide; the pin goes to the callback.
     */
    fun shareLocation(guideID: Int, location: Location, callback: (String) -> Unit) {
        sharing.share(GuideLocation(location, guideID), { Timber.w("Failed to share location: %s", it) }, callback)
    }

    fun shareLocation(guideID: Int, location: Location, observer: SingleObserver<String>) {
        observer.onSubscribe(Disposables.empty())
        sharing.share(GuideLocation(location, guideID), { observer.onError(IllegalStateException(it)) }, observer::onSuccess)
    }

    /**
     * Asks once where the share (or pin) with the key is.
     */
    fun resolveSharedLocationOnce(observer: SingleObserver<RequestSharedLocationResponse>, key: String) {
        observer.onSubscribe(Disposables.empty())
        object : Subscription(key, false, Subscription.LocationType.USER) {
            override fun onNewLocationAquired(sharedLocation: RequestSharedLocationResponse) {
                unsubscribe()
                observer.onSuccess(sharedLocation)
            }

            override fun onLocationSharingDidEnd(alias: String) {
                unsubscribe()
                lastResponse?.let(observer::onSuccess) ?: observer.onError(NoSuchElementException("Share '$alias' has ended"))
            }

            override fun onLocationResolutionDidFail(errorCode: Int, msg: String) {
                unsubscribe()
                observer.onError(IllegalStateException("Share '$key' not resolved ($errorCode: $msg)"))
            }
        }.execute()
    }

    /**
     * Asks where a pin (LoadPintag) is: the location of its Guide, or null when unknown. Pins are
     * written with their '!', which a pin tag's key lacks.
     */
    fun resolveSharedLocationOnce(callback: (GuideLocation?) -> Unit, pintag: String) {
        Single.fromCallable {
            val pin = "!" + pintag.removePrefix("!")
            (Builder().add(UnifiedBackendRequest.ResolvePintagFunction(pin)).execute(context)?.takeIf { it.isSuccessful }?.body()
                    ?.get(Builder.Function.PIN_TAG_RESOLVE)?.firstOrNull() as? Backend.PintagResolved)
                    ?.let { GuideLocation(it.latitude, it.longitude, it.floor, it.guideID, it.rootTag) }
                    ?: throw NoSuchElementException("Pin '$pin' not found")
        }.subscribeOn(Schedulers.io()).subscribe({ callback(it) }, {
            Timber.w(it, "Failed to resolve '%s'", pintag)
            callback(null)
        })
    }

    fun getAssetsOfAccount(observer: SingleObserver<Array<Asset>>) {
        observer.onSubscribe(Disposables.empty())
        sharing.getAssetsOfAccount(object : GetAssetsOfAccount() {
            override fun onAccountRetrieved(assets: Array<Asset>?) = observer.onSuccess(assets ?: emptyArray())

            override fun onError(msg: String) = observer.onError(IllegalStateException(msg))
        })
    }

    /**
     * A live share of the user's current position.
     */
    private class LiveShare(alias: String?, validTill: Instant?, buildingId: Int?, floor: Int?, forceRecreate: Boolean?) :
            Share(alias, validTill, buildingId, floor, forceRecreate) {
        override val position: Location?
            get() = DratetroManager.getInstance()?.let { manager ->
                manager.position?.let { Location(it.latitude, it.longitude, manager.currentFloor) }
            }
    }

    /**
     * A followed share reporting to the given callbacks.
     */
    private inner class Following(
            alias: String,
            getAsset: Boolean,
            locationType: Subscription.LocationType,
            private val onFailed: (Int, String) -> Unit,
            private val onEnded: (String) -> Unit,
            private val onShare: (LocationShare) -> Unit
    ) : Subscription(alias, getAsset, locationType) {
        override fun onNewLocationAquired(sharedLocation: RequestSharedLocationResponse) {
            toLocationShare(alias, sharedLocation)?.let(onShare)
        }

        override fun onLocationSharingDidEnd(alias: String) {
            unsubscribe()
            onEnded(alias)
        }

        override fun onLocationResolutionDidFail(errorCode: Int, msg: String) = onFailed(errorCode, msg)
    }

    private fun toLocationShare(alias: String, response: RequestSharedLocationResponse): LocationShare? =
            response.location?.let { location ->
                LocationShare(
                        com.dratetro.base.data.LocationShare.Metadata(alias, response.remainingMinutes, response.lastUpdate?.toString()),
                        response.account?.let(::toAccount),
                        location
                )
            }

    private fun toAccount(account: AccountResponse) = with(account) {
        Account(account_id ?: 0, username, firstname, lastname, email?.toString(), birthday?.toString(), profilePictureUri,
                twitter?.toString(), facebook?.toString(), instagram?.toString(), linkedin?.toString(), xing?.toString(),
                skype?.toString(), teams?.toString(), zoom?.toString())
    }

    companion object : SingletonHolder<ShareProvider, CreationParameter>({ ShareProvider(it.context.applicationContext, it.token) }) {
        /**
         * Version of the unified API the sharing requests speak.
         */
        private const val API_VERSION = 21

        override fun getInstance(arg: CreationParameter): ShareProvider =
                super.getInstance(arg).also { provider -> arg.token?.let(provider::updateToken) }

        fun getInstance(context: Context): ShareProvider = getInstance(CreationParameter(context))
    }
}
