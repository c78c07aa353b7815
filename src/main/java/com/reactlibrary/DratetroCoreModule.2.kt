/*
 * Bridges React Native JavaScript calls to the app's core providers and engines, and sends core
 * events back to JavaScript. Most bridge methods hand their arguments to a provider together with
 * an Rx observer from the bottom of the class; that observer turns each answer into a JS map or
 * array and settles the caller's Promise. Many methods first go through isGuideLoaded, which runs
 * their work at once when the current tag has a positive building ID and otherwise waits for a
 * GUIDE_CHANGED bridge event. Events reach JavaScript through MSREventBridgeModule, while
 * ReactBroadcastReceiver and BatteryLevelReceiver react to bridge and system broadcasts. The
 * module keeps regionID and the pending ambiguous-floor callback, and reads the current tag and
 * position from the DratetroManager singleton.
 */
package com.reactlibrary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.dratetro.app.android.dratetro.base.Errors
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.data.TagType
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.AccountProvider
import com.dratetro.app.android.dratetro.core.AuthenticationConsumer
import com.dratetro.app.android.dratetro.core.CampaignProvider
import com.dratetro.app.android.dratetro.core.ConfigurationProvider
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.DestinationsListProvider
import com.dratetro.app.android.dratetro.core.FloorListProvider
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import com.dratetro.app.android.dratetro.core.IDratetroManagerUIO
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.app.android.dratetro.core.LocationProvider
import com.dratetro.app.android.dratetro.core.MultiRouteProvider
import com.dratetro.app.android.dratetro.core.Navigator
import com.dratetro.app.android.dratetro.core.NotificationProvider
import com.dratetro.app.android.dratetro.core.PoiListProvider
import com.dratetro.app.android.dratetro.core.PreferenceProvider
import com.dratetro.app.android.dratetro.core.RepeatingCampaignEngine
import com.dratetro.app.android.dratetro.core.RoomProvider
import com.dratetro.app.android.dratetro.core.RouteEngine
import com.dratetro.app.android.dratetro.core.SearchProvider
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.app.android.dratetro.core.TagProvider
import com.dratetro.app.android.dratetro.core.networking.Errors.ApiError
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.CoreConfiguration
import com.dratetro.base.data.Event
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.Image
import com.dratetro.base.data.Location
import com.dratetro.base.persistence.GuideModule
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.ICpsConnector
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.google.gson.Gson
import com.reactlibrary.Utils.Companion.toArray
import com.reactlibrary.Utils.Companion.toMap
import com.reactlibrary.assets.ReactNativeShareManager
import io.reactivex.CompletableObserver
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.Executors
import net.mischneider.MSREventBridgeEventReceiver
import net.mischneider.MSREventBridgeModule
import net.mischneider.MSREventBridgeReceiverCallback
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * Manager module for React Native.
 *
 * Contains all methods available from the Bridge.
 */
@ReactModule(name = "DratetroCoreModule")
class DratetroCoreModule(
    /** React Native application context */
    internal val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), IDratetroManagerUIO {

    /**
     * Shared event sink passed to GuideContentProvider. It has no error event of its own, so any
     * error it receives reaches JS as a generic ERROR event that carries the throwable.
     */
    private val generalBroadcaster = EventObserver(reactContext)

    override fun getName() = "DratetroCore"

    /** Selected virtual building (region) ID */
    private var regionID: Int = 0

    /**
     * Share manager, created shortly after a Guide was opened
     */
    private var shareManager: ReactNativeShareManager? = null

    /**
     * Log tag for location sharing.
     */
    private val LogTagLLS: String = "LiveLocationSharing"

    /** Callback for deferred ambiguous floor decision */
    private var ambigiousFloorCallback: ICpsConnector.AmbigiousFloorDialogCallback? = null

    /**
     * Runs once per module instance, and the steps matter in order. The battery receiver and the
     * bridge receiver are registered first. The global Rx error handler is set before any request
     * starts. The module becomes the manager's UIO, so the core can call the overrides below. Only
     * then does it log in, and it does so only when no user token is stored.
     */
    init {
        Timber.i("Initialize orbis core module")
        // BatteryLevelReceiver is a singleton object, so its notification throttle is shared by
        // every module instance that registers it.
        reactContext.registerReceiver(BatteryLevelReceiver, IntentFilter(Intent.ACTION_BATTERY_LOW))
        MSREventBridgeModule.getInstance(reactContext).register(ReactBroadcastReceiver(reactContext))
        val errorHandler: (Throwable) -> Unit = { Timber.e(it) }
        // Applies process-wide. Rx errors that no observer can take are logged through Timber
        // instead of going to RxJava's default handling.
        RxJavaPlugins.setErrorHandler(errorHandler)
        val request = UnifiedBackendRequest.Builder()
        val manager = DratetroManager.getInstance()
        // After this call, showDownloadNotification, showAmbiguousFloorDialog and
        // getAuthenticationPassword of this module serve as the manager's UI callbacks.
        manager.setManagerUIO(this)
        val token = manager.userToken
        // A null or empty token triggers the login with the configured API credentials. A token
        // made only of spaces counts as present here, whereas loadGuideModules checks with
        // isNullOrBlank.
        if (token.isNullOrEmpty()) {
            request.add(UnifiedBackendRequest.LoginFunction(manager.settingsProvider.configApiUser, manager.settingsProvider.configApiPassword))
                .call(reactContext, LoginCallback(manager))
        }
    }

    /**
     * A null tag is ignored. Any other tag is sent to JS as a TAG_PROCESSED event.
     */
    override fun showDownloadNotification(tag: ConTag?) {
        tag?.let {
            MSREventBridgeModule.getInstance(reactContext).emitModuleEvent(Event(Event.Key.TAG_PROCESSED, tag))
        }
    }

    /**
     * Empty on purpose: the core gets no reaction when it asks to hide a notification.
     */
    override fun hideDownloadNotification(id: Long) { }

    /**
     * Only one pending callback is kept, so a newer ambiguous-floor question replaces the older
     * one. The answer comes later, when JS calls setFloor. The event carries the guessed floor and
     * the user's current floor, which is null when the provider has no user fix. The method always
     * returns true.
     */
    override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbigiousFloorDialogCallback?, guessedFloor: Int): Boolean {
        this.ambigiousFloorCallback = ambiguousFloorDialogCallback
        val fMgr = LocationProvider.getInstance(reactContext)
        val currentFloor = fMgr.ofUser()?.floor
        // currentFloor may be null here, and it is still passed to a %d format.
        Timber.i("Ambiguous floor, checking with user whether it is %d or %d", guessedFloor, currentFloor)
        val event = Event(Event.Key.USER_FLOOR_AMBIGUOUS, Event.AmbiguousFloor(guessedFloor, currentFloor))
        MSREventBridgeModule.getInstance(reactContext).emitModuleEvent(event)
        return true
    }

    /*
    JS -> Communication core
     */

    @ReactMethod
    fun addAccount(firstname: String, lastname: String, email: String, pintag: String,
                   promise: Promise) {
        // The created account is resolved as a map through ValueObserver. The log line runs after
        // the request has been handed to the provider.
        AccountProvider(reactContext).create(ValueObserver("Create account", promise), firstname, lastname, email, pintag)
        Timber.i("Creating account for '%s'", pintag)
    }

    @ReactMethod
    fun alterAccount(acc: ReadableMap, promise: Promise) {
        // Keys missing from the JS map fall back to the stored account email and ID. For example,
        // { "username": "x" } still updates the stored account when both preferences are set.
        val mail = acc.optString("email") ?: Preferences.ACCOUNT_EMAIL.getString(reactContext)
        val accID = acc.optString("accountId") ?: Preferences.ACCOUNT_ID.getString(reactContext)
        Timber.i("Modifying account '%s'", accID)
        // The request is sent only when both the email and the ID could be resolved; otherwise the
        // promise is rejected with code "199". Every other field is null when its key is absent.
        // showEmail is checked with hasKey because getBoolean throws on a missing key.
        when {
            accID != null && mail != null -> AccountProvider(reactContext).alter(ValueObserver("Modifying account", promise),
            account = Backend.Account(id = accID, email = mail,
                username = acc.optString("username"),
                firstname = acc.optString("firstname"),
                lastname = acc.optString("lastname"),
                birthday = acc.optString("birthday"),
                image = acc.optString("image"),
                twitter = acc.optString("twitter"),
                facebook = acc.optString("facebook"),
                instagram = acc.optString("instagram"),
                linkedin = acc.optString("linkedin"),
                xing = acc.optString("xing"),
                skype = acc.optString("skype"),
                teams = acc.optString("teams"),
                zoom = acc.optString("zoom"),
                biography = acc.optString("biography"),
                showEmail = if (acc.hasKey("showEmail")) acc.getBoolean("showEmail") else null
            )) else -> promise.reject("199", "Email is missing!")
        }
    }

    @ReactMethod
    fun checkLinkUsage(accountID: String?, secret: String?, promise: Promise) {
        // JS may pass null for either argument. Each null case rejects without calling the
        // provider, and the log line runs in every case.
        when {
            accountID == null -> promise.reject(IllegalArgumentException("Account ID must not be 'null'"))
            secret == null -> promise.reject(IllegalArgumentException("Secret must not be 'null'"))
            else -> AccountProvider(reactContext).check(ValueObserver("Check link usage", promise), secret, accountID)
        }
        Timber.i("Checking account link usage for '%s'", accountID)
    }

    @ReactMethod
    fun deleteAccount(promise: Promise) {
        // OptionalValueObserver resolves the raw value without a map conversion, and resolves null
        // when the request completes without a value.
        AccountProvider(reactContext).delete(OptionalValueObserver("Delete account", promise))
        Timber.i("Deleting account")
    }

    @ReactMethod
    fun deleteLocation(id: Int, promise: Promise) {
        // Unlike editLocation, deleting does not wait for a guide to be loaded. PromiseObserver
        // resolves the provider's answer unchanged.
        DestinationsListProvider.getInstance(reactContext).deleteSavedDestinations(PromiseObserver("Delete destination", promise), id)
        Timber.i("Deleting saved location %d", id)
    }

    @ReactMethod
    fun editLocation(id: Int, name: String, promise: Promise) {
        // Renaming is deferred until a guide with a positive building ID exists.
        isGuideLoaded(promise) {
            DestinationsListProvider.getInstance(reactContext).editSavedDestination(PromiseObserver("Edit location", promise), id, name)
            Timber.i("Changing destination %d's name to '%s'", id, name)
        }
    }

    @ReactMethod
    fun getAccount(promise: Promise) {
        AccountProvider(reactContext).get(ValueObserver("Get account", promise))
        Timber.i("Loading account")
    }

    @ReactMethod
    fun getAllTimebasedCampaigns(guideID: Int, subscribed: Boolean, promise: Promise) {
        Timber.i("Getting all time based campaigns for Guide %d", guideID)
        val collector = object : SingleObserver<List<FrontEndCampaign>> {
            private val campaigns = mutableSetOf<FrontEndCampaign>()
            // Counts the answered requests; two answers resolve the promise.
            private var answers = 0

            override fun onSubscribe(d: Disposable) { }

            // Two requests share this collector. Results are kept in arrival order, each once, and the
            // promise resolves only once the second list has come in. If either request fails, the
            // promise is rejected. The two answer on io threads, so one at a time.
            @Synchronized override fun onSuccess(t: List<FrontEndCampaign>) {
                campaigns.addAll(t)
//                Both requests below answer into this collector
                if (++answers == 2) promise.resolve(campaigns.toArray())
            }

            // Each failing request rejects. A failure after the promise was resolved has no
            // further effect on the JS side in current React Native.
            override fun onError(e: Throwable) {
                promise.reject(e)
            }
        }
        // The first request selects campaigns by the TIME table type. A false subscribed flag
        // becomes null, which means no subscription filter, while true asks for subscribed
        // campaigns only. Both requests keep active = true.
        CampaignProvider.getInstance(reactContext).get(collector, guideID = guideID,
            subscribed = if (subscribed) subscribed else null, active = true, types = arrayOf(Tables.Campaign.Realm.Type.TIME))
//        Also get news and info campaigns
        CampaignProvider.getInstance(reactContext).get(collector, guideID = guideID,
            subscribed = if (subscribed) subscribed else null, active = true, kinds = arrayOf(Campaign.Type.NEWS, Campaign.Type.INFO))
    }

    @ReactMethod
    fun getDestinationByExternalIdentifier(externalID: String, promise: Promise) {
        // The user position may be null when no source has a fix, and it is passed on as it is.
        DestinationsListProvider.getInstance(reactContext).loadDestinationByExtID(ValueObserver("Destination", promise), externalID, userPosition())
        Timber.i("Loading destination for externald ID '%s'", externalID)
    }

    @ReactMethod
    fun getGuideId(promise: Promise) {
        // The Long building ID is narrowed with toInt for the JS map, so the promise resolves {
        // guideId: n }.
        if (DratetroManager.getInstance().currentTag?.buildingID != null) {
            Timber.i("Getting Guide ID '%d'", DratetroManager.getInstance().currentTag?.buildingID)
            val map = WritableNativeMap()
            map.putInt("guideId", DratetroManager.getInstance().currentTag!!.buildingID!!.toInt())
            promise.resolve(map)
        } else {
            Timber.i("Getting Guide ID which is not (yet) available")
            // Reached when there is no current tag or when the tag has no building ID.
            promise.reject(IllegalStateException("No Guide ID available"))
        }
    }

    @ReactMethod
    fun getInfo(guideID: Int, forceUpdate: Boolean, promise: Promise) {
        Timber.i("Getting the Info for Guide %d", guideID)
        // Only INFO campaigns are requested here, and forceUpdate is passed on unchanged.
        CampaignProvider.getInstance(reactContext)
            .get(ListObserver("All news campaigns", promise), guideID = guideID, kinds = arrayOf(Campaign.Type.INFO), forceUpdate = forceUpdate)
    }

    @ReactMethod
    fun getInitialURL(promise: Promise) {
        // The deep link is the data of the intent that launched the current Activity. It resolves
        // null when there is no Activity or the intent carries no data.
        val uri = reactContext.currentActivity?.intent?.dataString
        Timber.v("Retrieving deep link URL '%s'!", uri)
        promise.resolve(uri)
    }

    @ReactMethod
    fun getMultiRoute(routeId: Int, promise: Promise) {
        // Each route event is sent to JS and settles the promise. On failure, ROUTE_ERROR with a
        // null payload is sent instead and the promise is rejected.
        isGuideLoaded(promise) { guideId ->
            RouteEngine.getInstance(reactContext).multiRoute(ErrorEventObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)), routeId, guideId.toInt())
            Timber.i("Loading multi destination route %d", routeId)
        }
    }

    @ReactMethod
    fun getNews(guideID: Int, startDate: String, endDate: String, forceUpdate: Boolean, promise: Promise) {
        Timber.i("Getting all news for Guide %d between '%s' and '%s' (forced: %b)", guideID, startDate, endDate, forceUpdate)
        // Both date strings go through Instants.parse before the request is built.
        CampaignProvider.getInstance(reactContext).get(ListObserver("All news campaigns", promise), guideID = guideID, kinds = arrayOf(Campaign.Type.NEWS),
            startDate = Instants.parse(startDate), endDate = Instants.parse(endDate), forceUpdate = forceUpdate)
    }

    @ReactMethod
    fun getRoute2Location(latitude: Double, longitude: Double, floor: Int, promise: Promise) {
        // The closure receives the guide ID, which is passed as the Long building ID to route.
        isGuideLoaded(promise) { id ->
            userPosition()?.let {
                Timber.i("Routing from %s to %s", it, Location(latitude, longitude, floor))
                // Synchronous failures of the route call are passed to the same observer, so they
                // reach JS as ROUTE_ERROR too. Without a user position no route is requested and
                // the promise is rejected.
                ErrorEventObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)).apply {
                    runCatching {
                        RouteEngine.getInstance(reactContext).route(this, it, Location(latitude, longitude, floor), id)
                    }.onFailure(this::onError)
                }
            } ?: reject(promise, Errors.NO_LOCATION)
        }
    }

    @ReactMethod
    fun getRoute2Tag(destination: String, promise: Promise) {
        // Routing to a tag also needs the user position as the start point.
        isGuideLoaded(promise) {
            userPosition()?.let {
                Timber.i("Routing from %s to %s", it, destination)
                ErrorEventObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)).apply {
                    runCatching {
                        RouteEngine.getInstance(reactContext).route(this, it, destination)
                    }.onFailure(this::onError)
                }
            } ?: reject(promise, Errors.NO_LOCATION)
        }
    }

    @ReactMethod
    fun getRouteBetweenTags(origin: String, destination: String, promise: Promise) {
        // Both ends are tags, so no user position is needed and the route can be asked for without
        // one.
        isGuideLoaded(promise) {
            ErrorEventObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)).apply {
                runCatching {
                    RouteEngine.getInstance(reactContext).route(this, origin, destination)
                    // Inside runCatching, this line is logged only when the route call did not
                    // throw.
                    Timber.i("Routing from '%s' to '%s'", origin, destination)
                }.onFailure(this::onError)
            }
        }
    }

    @ReactMethod
    fun getRoutingFlavour(standardName: String, promise: Promise) {
        // Runs synchronously. The flavours returned for this guide and standard name are resolved
        // directly as an array.
        isGuideLoaded(promise) { id ->
            promise.resolve(RouteEngine.getInstance(reactContext).getRouteFlavours(id, standardName).toArray())
            Timber.i("Getting routing flavor")
        }
    }

    @ReactMethod
    fun getUserPosition(promise: Promise) {
        // userPosition() is evaluated twice here and once more for the result, and the calls may
        // return different sources.
        Timber.i("Getting user position, which is %s", userPosition())
        userPosition()?.let {
            // The resolved map holds "location" and, when the LocationProvider instance has a user
            // fix, "rotation" from its bearing. A position that came from a fallback source has no
            // rotation.
            WritableNativeMap().apply {
                putMap("location", it.toMap())
                LocationProvider.instance?.ofUser()?.let { userPos -> putDouble("rotation", userPos.bearing) }
            }.let(promise::resolve)
        } ?: reject(promise, Errors.NO_LOCATION)
    }

    @ReactMethod
    fun hasCustomApiAccount(promise: Promise) {
        // Both the custom username and the custom password must be set for true.
        if (DratetroManager.getInstance().customApiPassword != null && DratetroManager.getInstance().customApiUsername != null) {
            promise.resolve(true)
        } else {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun hasTimeCampaign(tagID: String, promise: Promise) {
        Timber.i("Checking whether '%s' has any time based campaigns", tagID)
        // The tag ID is part of the observer name only for logging. The matching active TIME
        // campaigns are resolved as an array.
        val collector = ListObserver("Repeating campaign ($tagID)", promise)
        CampaignProvider.getInstance(reactContext).get(collector, tagID = tagID, active = true, types = arrayOf(Tables.Campaign.Realm.Type.TIME))
    }

    @ReactMethod
    fun isGnssEnabled(promise: Promise) {
        WritableNativeMap().apply {
            // gnss is true for any location type other than NONE.
            putBoolean("gnss", LocationProvider.getInstance(reactContext).hasGNSS() != LocationProvider.LocationType.NONE)
        }.let(promise::resolve)
    }

    @ReactMethod
    fun isGuideActive(promise: Promise) {
        // Resolves { active: boolean } at once, without waiting for a guide.
        isGuideActiveResolver(promise)
    }

    @ReactMethod
    fun liveLocationShareStart(timeout: Int, alias: String?, promise: Promise) {
        // The log reads the timeout as minutes.
        Timber.i("Starting live location share for %d minutes as '%s'", timeout, alias)
        val manager = DratetroManager.getInstance()
        // Needs a current Activity, which the share provider is created from.
        val shareProvider = ShareProvider.getInstance(currentActivity!!)
        // A non-positive timeout is a status query. For example, a timeout of 0 resolves the
        // sharing status array once a guide is loaded, while 15 starts sharing for 15 with the
        // alias and resolves the provider's result. A thrown failure rejects in both cases.
        if (timeout <= 0) isGuideLoaded(promise) {
            runCatching { shareProvider.statusLiveSharing() }.onSuccess { promise.resolve(it.toArray()) }.onFailure(promise::reject)
        }
        else runCatching { shareProvider.startLiveSharing(timeout, alias) }.onSuccess(promise::resolve).onFailure(promise::reject)
    }

    @ReactMethod
    fun liveLocationShareStatus(promise: Promise) {
        // Both onFailure handlers run in order, so a failure is logged first and then rejected.
        runCatching { ShareProvider.getInstance(currentActivity!!).statusLiveSharing() }
                .onFailure { Timber.w(it, "Failed to get live location sharing stat") }
                .onFailure(promise::reject)
                .onSuccess {
                    Timber.v("Live location sharing state: '%s'", it)
                    promise.resolve(it.toArray())
                }
    }

    @ReactMethod
    fun liveLocationShareStop(alias: String?, promise: Promise) {
        Timber.i("Stopping live location share for '%s'", alias)
        val shareProvider = ShareProvider.getInstance(currentActivity!!)
        // Resolves true when stopping did not throw.
        runCatching { shareProvider.stopLiveSharing(alias) }.onSuccess { promise.resolve(true) }.onFailure(promise::reject)
    }

    @ReactMethod
    fun liveLocationShareUri(alias: String) {
        // No promise is involved. The account answer goes to LocationShareUriObserver together
        // with the alias and this module.
        AccountProvider(reactContext).get(LocationShareUriObserver(alias, this))
    }

    @ReactMethod
    fun loadCampaignGalleries(campaignId: Int, promise: Promise) {
        // The empty-list fallback makes a completion without galleries resolve [] instead of null.
        isGuideLoaded(promise) { id ->
            CampaignProvider.getInstance(reactContext)
                .loadGalleries(CollectionObserver("Campaign galleries", promise, listOf()), id.toInt(), campaignId)
            Timber.i("Loading campaign galleries for '%d'", campaignId)
        }
    }

    @ReactMethod
    fun loadCategories(promise: Promise) {
        isGuideLoaded(promise) { id ->
            DestinationsListProvider.getInstance(reactContext).loadCategories(CollectionObserver("Categories", promise), id, userPosition(), regionID)
            Timber.i("Loading categories")
        }
    }

    @ReactMethod
    fun loadDestination(tag: String, promise: Promise) {
        DestinationsListProvider.getInstance(reactContext).loadDestination(ValueObserver("Destination", promise), tag, userPosition())
        Timber.i("Loading destination for '%s'", tag)
    }

    @ReactMethod
    fun loadFloors(promise: Promise) {
        isGuideLoaded(promise) { id ->
            FloorListProvider(reactContext).loadFloorList(CollectionObserver("Floors", promise), id)
            Timber.i("Loading floors")
        }
    }

    @ReactMethod
    fun loadGuideModules(promise: Promise) {
        // Without a non-blank token the promise is rejected with APP_NOT_AUTHENTICATED at once,
        // without waiting for a guide.
        if (DratetroManager.getInstance().userToken.isNullOrBlank()) reject(promise, Errors.APP_NOT_AUTHENTICATED)
        else isGuideLoaded(promise) { guideID ->
            Timber.i("Loading Guide %d's modules", guideID)
            // Loads synchronously on the calling thread. Each module is turned into a map with
            // asMap and the promise resolves the array.
            val modules = GuideContentProvider.getInstance(reactContext, generalBroadcaster).loadGuideModules(guideID.toInt())
            Timber.v("Loaded Guide %d's modules: %s", guideID, modules)
            modules.map(GuideModule::asMap).toArray().let(promise::resolve)
        }
    }

    /**
     * React Native always passes every argument from JS, so these defaults apply only to Kotlin
     * callers.
     */
    @ReactMethod
    fun loadGuidesList(offset: Int = 0, count: Int = 25, refreshCache: Boolean = false, promise: Promise) {
        GuidesListProvider(reactContext).loadGuidesList(CollectionObserver("Guides List", promise), offset, count, userPosition(), refreshCache)
        Timber.i("Loading list of Guides from %d to %d", offset, count)
    }

    @ReactMethod
    fun loadImage(type: String, params: ReadableMap, promise: Promise) {
        Timber.i("Loading %s image for '%s'", type, params)
        // Every failure in this block rejects with NO_IMAGE: a bad type string, a missing key
        // (ReadableMap getters throw), a null value or a throwing loadImage.
        try {
            // The type string is read as a JSON value of Image.Type with Gson, so the enum's
            // serialized names apply.
            val imgType = Gson().fromJson(type, Image.Type::class.java)
            // Each image type reads its own keys from params. For example, ROOM reads the tag ID
            // string and fallbackToDefaultImage, and CAMPAIGN reads id and panorama.
            val imgData = when (imgType) {
                Image.Type.GUIDE_SQUARE, Image.Type.GUIDE_LANDSCAPE, Image.Type.GUIDE_PORTRAIT -> params.getInt("guideID")
                Image.Type.PANORAMA, Image.Type.PANORAMA_THUMB -> params.getString("dratetroId")
                Image.Type.ROOM -> Frontend.RoomImageTypeWrapper(params.getString("dratetroId")!!, params.getBoolean("fallbackToDefaultImage"))
                Image.Type.TAG -> Frontend.TagImageTypeWrapper(params.getString("dratetroId")!!, params.getBoolean("fallbackToCategory"))
                Image.Type.CATEGORY -> params.getString("categoryHandle")
                Image.Type.MULTI_ROUTE -> params.getInt("routeId")
                // Without an "extension" key the image name is split at its last dot. "icon.png"
                // gives the name "icon" and the extension "png". "icon" gives the name "icon" and
                // an empty extension, which becomes null. With the key, the image string is used
                // whole.
                Image.Type.QUICK_SEARCH -> Frontend.QuickSearchWrapper(
                    if (params.hasKey("extension")) params.getString("image")!!
                    else params.getString("image")!!.substringBeforeLast('.'),
                    (if (params.hasKey("extension")) params.getString("extension") else params.getString("image")?.substringAfterLast('.', ""))
                        ?.takeIf { it.isNotBlank() })
                Image.Type.CAMPAIGN, Image.Type.CAMPAIGN_PANORAMA -> Frontend.CampaignImageTypeWrapper(params.getInt("id"), params.getBoolean("panorama"))
                Image.Type.ACCOUNT -> Backend.AccountImageRetrieverWrapper(params.getInt("account_id"), params.getBoolean("fallback"))
                else -> TODO("Loading $imgType (for $params) not implemented yet")
            }
            // -1 is passed when no guide is loaded. The loaded image is converted to a map before
            // the promise resolves.
            ImageProvider(reactContext).loadImage(PromiseObserver("Image", promise, { image -> image.toMap() }), imgType, getGuideID()?.toInt() ?: -1, imgData!!)
        } catch (e: Throwable) {
            Timber.e(e, "Failed to load %s image for '%s'", type, params)
            reject(promise, Errors.NO_IMAGE)
        }
    }

    @ReactMethod
    fun loadMapFilePath(floor: Int, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            FloorListProvider(reactContext).loadMapFilePath(OptionalValueObserver("Map file path", promise), guideId, floor)
            Timber.i("Loading map file path for floor %d", floor)
        }
    }

    @ReactMethod
    fun loadMultiRoutes(promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            MultiRouteProvider(reactContext).loadMultiRoutes(CollectionObserver("Multiroute", promise), guideId)
            Timber.i("Loading multi destination routes")
        }
    }

    @ReactMethod
    fun loadPois(floorId: Int, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            PoiListProvider(reactContext).loadPoiList(CollectionObserver("POIs", promise), guideId, floorId)
            Timber.i("Loading POIs for floor %d", floorId)
        }
    }

    @ReactMethod
    fun loadPreference(key: String, promise: Promise) {
        PreferenceProvider(reactContext).loadPreference(ValueObserver("Preference", promise), key)
        Timber.i("Loading '%s' preference", key)
    }

    @ReactMethod
    fun loadPreferences(promise: Promise) {
        PreferenceProvider(reactContext).loadPreferences(CollectionObserver("Preferences", promise))
        Timber.i("Loading preferences")
    }

    @ReactMethod
    fun loadQuickDestinations(tagID: String, promise: Promise) {
        isGuideLoaded(promise) {
            DestinationsListProvider.getInstance(reactContext)
                .loadQuickDestinations(CollectionObserver("Quickdestinations", promise), TagType.getTagID(tagID) ?: tagID, userPosition(), regionID)
            Timber.i("Loading quick destinations")
        }
    }

    @ReactMethod
    fun loadQuickSearch(promise: Promise) {
        // Quick searches belong to the loaded guide and resolve as an array.
        isGuideLoaded(promise) { guideId ->
            SearchProvider.getInstance(reactContext).loadQuickSearch(CollectionObserver("Quicksearch", promise), guideId)
            Timber.i("Loading quick searches")
        }
    }

    @ReactMethod
    fun loadRoomAudioAsset(tagID: String, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            RoomProvider(reactContext).loadAudioAsset(OptionalValueObserver("Room audio asset", promise), guideId, tagID)
            Timber.i("Loading room audio asset for '%s'", tagID)
        }
    }

    @ReactMethod
    fun loadRoomContent(tagID: String, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            RoomProvider(reactContext).loadRoom(ValueObserver("Room content", promise), guideId, tagID)
            Timber.i("Loading room content for '%s'", tagID)
        }
    }

    @ReactMethod
    fun loadRoomGalleries(tagID: String, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            RoomProvider(reactContext).loadGalleries(CollectionObserver("Room galleries", promise, listOf()), guideId, tagID)
            Timber.i("Loading room galleries for '%s'", tagID)
        }
    }

    @ReactMethod
    fun loadRooms(floorId: Int, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            RoomProvider(reactContext).loadRoomsList(CollectionObserver("Roomr", promise), guideId, floorId)
            Timber.i("Loading rooms for floor %d", floorId)
        }
    }

    @ReactMethod
    fun loadSavedDestinations(promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            DestinationsListProvider.getInstance(reactContext).loadSavedDestinations(CollectionObserver("Saved destinations", promise), guideId)
            Timber.i("Loading previously saved destinations")
        }
    }

    @ReactMethod
    fun loadVirtualBuildings(promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            GuideContentProvider.getInstance(reactContext, generalBroadcaster)
                .loadVirtualRegions(CollectionObserver("Virtual Buildings", promise), guideId.toInt())
            Timber.i("Loading Guide %d's areas", guideId)
        }
    }

    /**
     * The log bridges below write JS messages to Timber under the tag given by JS.
     */
    @ReactMethod fun logD(message: String, tag: String) { Timber.tag(tag).d(message) }

    @ReactMethod fun logE(message: String, tag: String) { Timber.tag(tag).e(message) }

    @ReactMethod fun logI(message: String, tag: String) { Timber.tag(tag).i(message) }

    /**
     * Shows the message as a hint notification, not as a log line.
     */
    @ReactMethod fun logT(message: String) { NotificationProvider.Builder.hint(reactContext, message, 0) }

    @ReactMethod fun logV(message: String, tag: String) { Timber.tag(tag).v(message) }

    @ReactMethod fun logW(message: String, tag: String) { Timber.tag(tag).w(message) }

    @ReactMethod
    fun loginViaEmail(email: String, promise: Promise) {
        // The account that logged in resolves as a map.
        AccountProvider(reactContext).login(ValueObserver("Log into account", promise), email)
        Timber.i("Logging into account for '%s'", email)
    }

    @ReactMethod
    fun logoutFromCustomApiAccount(promise: Promise) {
        // The custom credentials are removed before the configuration is rebuilt with the default
        // user and password. LogoutCallback settles the promise.
        DratetroManager.getInstance().removeApiUsernameAndPassword()
        DratetroManager.updateConfiguration(DratetroManager.getInstance().defaultUser, DratetroManager.getInstance().defaultPassword, LogoutCallback(promise))
    }

    @ReactMethod
    fun openGuide(tagId: String?, promise: Promise) {
        Timber.i("Opening Guide for Tag '%s'", tagId)
        // measureStart and measureStop have empty bodies, so these markers have no effect.
        measureStop("App startup → CCM.openGuide")
        measureStart("CCM.openGuide")
        // The region from a previous guide is cleared before any new guide opens.
        regionID = 0
//        Make sure we always have an Activity
        if (reactContext.currentActivity == null) {
            Timber.e("Opening Guide too early, no activity, delaying call!")
            // When no Activity exists yet, the whole call is retried when the listener's callback
            // fires, on a new single-thread executor. The same promise is kept for the retry.
            reactContext.addLifecycleEventListener(SimpleHostLifecycleListener({
                Executors.newSingleThreadExecutor().submit { openGuide(tagId, promise) }
            }))
            measureStop("CCM.openGuide")
        } else if (tagId == null) {
            Timber.e("Opening Guide with `null` Tag!")
            measureStop("CCM.openGuide")
            promise.reject(IllegalArgumentException("Tag ID must not be 'null'"))
        } else {
            // On success, GUIDE_CHANGED with the guide is sent and the promise resolves the same
            // map. On failure, TAG_PROCESSED with an invalid tag for tagId is sent and the promise
            // is rejected.
            GuideContentProvider.getInstance(reactContext, generalBroadcaster)
                .processTagID(reactContext.currentActivity!!,
                    EventResultObserver(reactContext, "Guide open", promise,
                        { guide -> measureStop("CCM.openGuide")
                            Event(Event.Key.GUIDE_CHANGED, guide) },
                        { measureStop("CCM.openGuide")
                            Event(Event.Key.TAG_PROCESSED, ConTag.Invalid(tagId)) }), tagId)
            // The share manager is created five seconds later on the main thread. Each successful
            // openGuide replaces the previous one.
            Handler(Looper.getMainLooper()).postDelayed({
                shareManager = ReactNativeShareManager(reactContext)
            }, 5000)
        }
    }

    @ReactMethod
    fun processTag(url: String, promise: Promise) {
        Timber.i("Processing Tag '%s'", url)
        // The URI is parsed synchronously, with a no-op callback.
        val tag = TagProvider({ }).processTagUri(url)
        // The promise is rejected with the URL as code and the tag map when the tag is a share
        // tag, or when it is invalid and the URL has no "uid" (case-sensitive). An invalid tag
        // whose URL contains "uid" still resolves.
        if ((ConTag.Type.INVALID in tag.types && !url.contains("uid", false)) || tag is ConTag.Share) {
            promise.reject(url, (tag.toMap() ?: WritableNativeMap()))
        } else promise.resolve(tag.toMap())
        // The TAG_PROCESSED event is sent whether the promise was resolved or rejected.
        MSREventBridgeModule.getInstance(reactContext).emitEvent(Event.Key.TAG_PROCESSED.key, tag.toMap())
    }

    @ReactMethod
    fun saveDestination(tagID: String, promise: Promise) {
        // A saved tag destination carries only the tag ID and the guide ID.
        isGuideLoaded(promise) { guideId ->
            DestinationsListProvider.getInstance(reactContext).saveDestination(PromiseObserver("Save destination", promise),
                Frontend.Destination(tagID, null, null, null, null, guideId))
            Timber.i("Saving '%s' as destination", tagID)
        }
    }

    @ReactMethod
    fun saveLocation(location: ReadableMap, promise: Promise) {
        // A saved location has an empty tag ID and the coordinates and floor read from the JS map.
        isGuideLoaded(promise) { guideID ->
            DestinationsListProvider.getInstance(reactContext).saveDestination(PromiseObserver("Save location", promise),
                Frontend.Destination("", null, null, Location(location.getDouble("latitude"), location.getDouble("longitude"), location.getInt("floor")), null, guideID))
            Timber.i("Saving location %s as destination", location)
        }
    }

    @ReactMethod
    fun search(term: String, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            SearchProvider.getInstance(reactContext).searchDestination(CollectionObserver("Search", promise),
                guideId, term, userPosition = userPosition(true))
            Timber.i("Searching for '%s'", term)
        }
    }

    @ReactMethod
    fun searchListOfBuildings(term: String, promise: Promise) {
        SearchProvider.getInstance(reactContext).searchGuides(CollectionObserver("Search Guides", promise), term, userPosition())
        Timber.i("Searching for Guide '%s'", term)
    }

    @ReactMethod
    fun searchOnline(term: String, promise: Promise) {
        // Backend search resolves [] when the request completes without results.
        isGuideLoaded(promise) { guideId ->
            SearchProvider.getInstance(reactContext)
                .searchDestinationOnline(CollectionObserver("Search online", promise, listOf()),
                    guideId.toInt(), term, userPosition())
            Timber.i("Backend searching for '%s'", term)
        }
    }

    @ReactMethod
    fun searchWithLimit(term: String, limit: Int, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            SearchProvider.getInstance(reactContext).searchDestination(CollectionObserver("Limited search", promise),
                guideId, term, limit, userPosition())
            Timber.i("Searching for '%s', max %d results", term, limit)
        }
    }

    /**
     * Works only when the application object is an AcraReporter; otherwise the call does nothing.
     */
    @ReactMethod
    fun sendLog() {
        (reactContext.applicationContext as? AcraReporter)?.reportToGitLab()
    }

    /**
     * Answers the most recent ambiguous-floor callback, and does nothing when none is stored. The
     * callback is not cleared, so repeated calls answer it again.
     */
    @ReactMethod
    fun setFloor(floor: Int): Unit? = ambigiousFloorCallback?.onAmbigiousFloorSelected(floor)

    @ReactMethod
    fun setRoutingFlavor(flavour: Int) {
        Timber.i("Setting routing flavor to '%d'", flavour)
        // Only stored in the manager; routes requested afterwards can use it.
        DratetroManager.getInstance().setRoutingFlavour(flavour)
    }

    /**
     * loadCategories and loadQuickDestinations read this value until openGuide resets it to 0. It
     * returns this so Kotlin callers can chain calls.
     */
    @ReactMethod
    fun setVirtualBuilding(regionID: Int = 0): DratetroCoreModule {
        this.regionID = regionID
        return this
    }

    @ReactMethod
    fun shareDestination(destination: ReadableMap, promise: Promise) {
        val destinationName = destination.getString("name")
        // The shared link is a fixed base followed by the destination's tag.
        val uri = Uri.parse("http://links.example/" + destination.getString("tag"))
        val shareIntent = Intent(Intent.ACTION_SEND, uri)
        shareIntent.setTypeAndNormalize("text/plain")
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, destinationName)
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString())

        val chooserIntent = Intent.createChooser(shareIntent, destinationName)
        // NEW_TASK is required because the chooser is started from the application context, not
        // from an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(chooserIntent)
        // Resolves true once the chooser is shown, not after the user shared.
        promise.resolve(true)
    }

    @ReactMethod
    fun shareLocation(location: ReadableMap, promise: Promise) {
        isGuideLoaded(promise) { guideId ->
            val share = ShareProvider.getInstance(ShareProvider.CreationParameter(currentActivity!!))
            val destination = Location(location.getDouble("latitude"), location.getDouble("longitude"), location.getInt("floor"))
            share.shareLocation(guideId.toInt(), destination, ShareLocationObserver(promise, location))
        }
    }

    @ReactMethod
    fun start(isResumed: Boolean, configuration: ReadableMap) {
        val activity = currentActivity
        if (activity != null) {
            Timber.i("Starting orbis core module with %s", configuration)
            // The configuration's location fallback is looked up from the JS key
            // "locationFallback".
            ConfigurationProvider.configuration = CoreConfiguration(CoreConfiguration.LocationFallbacks.get(configuration.getString("locationFallback")))
            // The lifecycle starts only when the manager has a lifecycle controller.
            DratetroManager.getInstance().lifecycleController?.start(isResumed)
            // The user position (LocationProvider.instance) listens to cps from the start on.
            LocationProvider.getInstance(reactContext)
            MSREventBridgeModule.getInstance(reactContext).emitEvent("Core started", null)
            Timber.tag(LogTagLLS).i("Restoring live location subscriptions")
            // onCreate runs before the subscriptions are restored. Ended shares send
            // LOCATION_SHARE_ENDED with their alias, and updates go through LocationShareListener
            // as LOCATION_SHARE_UPDATE.
            ShareProvider.getInstance(activity).apply {
                onCreate()
                restoreSubscriptions(
                    onEnd = { alias -> MSREventBridgeModule.getInstance(reactContext).emitEvent(
                        Event.Key.LOCATION_SHARE_ENDED.key, mapOf("alias" to alias).toMap()) },
                    share = LocationShareListener(reactContext, Event.Key.LOCATION_SHARE_UPDATE)
                )
            }
        } else Timber.e("Starting orbis core module without an Activity present!")
    }

    @ReactMethod
    fun subscribeStatus(promise: Promise) {
        Timber.tag(LogTagLLS).i("subscribeStatus")
        // A failure is logged as a warning and then rejected; success resolves the subscriptions
        // as an array.
        runCatching { ShareProvider.getInstance(currentActivity!!).subscribeStatus() }
                .onFailure { Timber.w(it, "Failed to get the cached subscriptions from the LocationShare lib.") }
                .onFailure(promise::reject)
                .onSuccess {
                    Timber.v("Major success, got the subscriptions: '%s'", it)
                    promise.resolve(it.toArray())
                }
    }

    @ReactMethod
    fun subscribeTo(alias: String) {
        Timber.tag(LogTagLLS).i("Observing live location share '%s'", alias)
        ShareProvider.getInstance(currentActivity!!).apply {
            // A failure sends LOCATION_SHARE_FAILED with the alias asked for. An end sends
            // LOCATION_SHARE_ENDED with the alias reported by the provider.
            subscribeTo(alias,
                onFailed = { _, _ -> MSREventBridgeModule.getInstance(reactContext).emitEvent(
                    Event.Key.LOCATION_SHARE_FAILED.key, mapOf("alias" to alias).toMap()) },
                onEnded = { aliasEnded -> MSREventBridgeModule.getInstance(reactContext).emitEvent(
                    Event.Key.LOCATION_SHARE_ENDED.key, mapOf("alias" to aliasEnded).toMap()) },
                share = LocationShareListener(reactContext, Event.Key.LOCATION_SHARE_UPDATE)
            )
        }
    }

    @ReactMethod
    fun subscribeToTimebasedCampaign(triggerID: Int, promise: Promise) {
        Timber.i("Subscribing to campaign trigger '%d'", triggerID)
        val campaignEngine = RepeatingCampaignEngine.getInstance(reactContext)
        // Resolves true right after subscribe returns, without a result from the engine.
        campaignEngine.subscribe(triggerID)
        promise.resolve(true)
    }

    @ReactMethod
    fun unsubscribeFrom(alias: String) {
        Timber.tag(LogTagLLS).i("Stop observing live location share '%s'", alias)
        // No promise: JS gets no confirmation.
        ShareProvider.getInstance(currentActivity!!).unsubscribeFrom(alias)
    }

    @ReactMethod
    fun unsubscribeFromTimebasedCampaign(triggerID: Int, promise: Promise) {
        Timber.i("Unsubscribing from campaign trigger '%d'", triggerID)
        val campaignEngine = RepeatingCampaignEngine.getInstance(reactContext)
        // Like subscribing, resolves true right after the engine call.
        campaignEngine.unsubscribe(triggerID)
        promise.resolve(true)
    }

    @ReactMethod
    fun updateApiConfiguration(username: String, password: String, promise: Promise) {
        // Rebuilds the configuration with the given credentials; UpdateApiCallback settles the
        // promise.
        DratetroManager.updateConfiguration(username, password, UpdateApiCallback(promise))
    }

    @ReactMethod
    fun whiteListDratetroIds(whiteList: ReadableMap?) {
        // A null map clears the white list. Otherwise the map must hold an array under
        // "whiteList", which is passed on as a list of strings.
        if (whiteList == null) DratetroManager.getInstance().setWhileListIds(null)
        else DratetroManager.getInstance().setWhileListIds(whiteList.getArray("whiteList")!!.toArrayList() as ArrayList<String>)
    }

    @ReactMethod
    fun writePreference(key: String, value: ReadableMap, promise: Promise) {
        Timber.i("Writing '%s' to %s preference", value, key)
        // An unknown key yields null, which falls to the else branch of the when below.
        val pref = Preferences.get(reactContext, key)
        runCatching {
            when (pref?.type) {
                // BOOLEAN preferences store the boolean under "value".
                Preferences.Type.BOOLEAN -> pref?.setValue(reactContext, value.getBoolean("value"))
                Preferences.Type.STRING -> {
                    when (pref) {
                        // For this preference, "value" is a boolean: true stores a fresh random
                        // UUID and false clears it. Other string preferences store the string
                        // under "value".
                        Preferences.STATISTICS_UUID -> if (value.getBoolean("value")) UUID.randomUUID().toString() else null
                        else -> value.getString("value")
                    }.let { pref?.setValue(reactContext, it) }
                }
                // INTEGER preferences take a boolean: true stores 1 and false stores null.
                Preferences.Type.INTEGER -> pref?.setValue(reactContext, if (value.getBoolean("value")) 1 else null)
                else -> promise.reject(NotImplementedError("TODO"))
            }
            // Resolves with the value now stored, loaded through loadPreference. A wrong value
            // type throws inside runCatching and rejects.
            loadPreference(key, promise)
        }.onFailure(promise::reject)
    }


    /**
     * Forwards to the current Activity's Application as an IDratetroManagerUIO. Without an
     * Activity nothing is asked.
     */
    override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) {
        ((currentActivity?.application as IDratetroManagerUIO?)
                ?.getAuthenticationPassword(consumer, type, attempt))
    }

    private fun isGuideActiveResolver(promise: Promise) {
        val map = WritableNativeMap()
        // Active means the current tag has a building ID.
        map.putBoolean("active", DratetroManager.getInstance().currentTag?.buildingID != null)
        promise.resolve(map)
    }

    /**
     * Positive guide IDs run the callback at once on the calling thread. Otherwise a receiver is
     * registered on the bridge that waits for GUIDE_CHANGED. For example, an ID of 0 defers the
     * work.
     */
    private fun isGuideLoaded(promise: Promise, callback: (Long) -> Unit) {
//        Waits for the Guide to change when none is loaded yet
        val receiver = object : MSREventBridgeEventReceiver {
            override fun onEvent(name: String?, info: ReadableMap?) {
                // The guide ID is read again at the event. The receiver unregisters before calling
                // back, so each waiting call runs once. It stays registered while the ID is still
                // missing or not positive.
                if (name == Event.Key.GUIDE_CHANGED.key) getGuideID()?.takeIf { id -> id > 0 }?.let { MSREventBridgeModule.getInstance(reactContext).unregister(this); callback(it) }
            }

            override fun onEventCallback(name: String?, info: ReadableMap?, cb: MSREventBridgeReceiverCallback?) { }
        }
        val guideId = getGuideID()
        guideId?.takeIf { id -> id > 0 }?.let(callback) ?: MSREventBridgeModule.getInstance(reactContext).register(receiver)
    }

    /**
     * Reacts to named bridge events. ROUTE_STARTED starts the Navigator for the current building,
     * with an EventObserver that sends navigation events to JS. ROUTING_CANCELED clears the routes
     * and stops navigation. Other names are ignored.
     */
    class ReactBroadcastReceiver internal constructor(private val context: ReactApplicationContext) : MSREventBridgeEventReceiver {

        companion object : SingletonHolder<ReactBroadcastReceiver, ReactApplicationContext>(::ReactBroadcastReceiver)

        override fun onEvent(name: String?, info: ReadableMap?) {
            when (name?.let { Event.Key.get(it) }) {
                // Without a current building ID navigation is not started.
                Event.Key.ROUTE_STARTED -> DratetroManager.getInstance().currentTag?.buildingID?.toInt()?.let { Navigator.start(it, context, EventObserver(context)) }
                Event.Key.ROUTING_CANCELED -> {
                    // Routes are cleared before the Navigator stops.
                    RouteEngine.getInstance(context).clearRoutes()
                    Navigator.stop()
                }
                else -> { }
            }
        }

        override fun onEventCallback(name: String?, info: ReadableMap?, cb: MSREventBridgeReceiverCallback?) { }
    }

    /** An optional key of a JS map: absent keys read as null (ReadableMap.getString throws for them). */
    private fun ReadableMap.optString(key: String): String? = if (hasKey(key)) getString(key) else null

    /**
     * Null when there is no current tag or the tag has no building ID.
     */
    internal fun getGuideID(): Long? {
        return DratetroManager.getInstance().currentTag?.buildingID
    }

    /**
     * Both measuring methods have empty bodies; JS markers are accepted and dropped.
     */
    @ReactMethod
    fun measureStart(marker: String) { }

    @ReactMethod
    fun measureStop(marker: String) { }

    /**
     * Adapts Observable, Single and Completable answers to one promise. Each value goes through
     * function and is resolved; a completion resolves the fallback. Errors are sorted into promise
     * codes.
     */
    private open class PromiseObserver<T : Any?>(private val name: String, private val promise: Promise,
                                                 private val function: (T) -> Any? = { it }, private val fallback: T? = null) :
        Observer<T>, SingleObserver<T>, CompletableObserver {

        // Null data, as with the default fallback, resolves null without calling function. A
        // CollectionObserver with fallback listOf() resolves an empty array.
        private fun deliver(data: T?) {
            val result: Any? = data?.let(function)
            Timber.d("Core answers %s with '%s'", name, result)
            promise.resolve(result)
        }

        override fun onSubscribe(d: Disposable) {
            Timber.d("Core called for %s", name)
        }

        override fun onComplete() {
            Timber.d("Core finished answering for %s", name)
            // onComplete also runs after an Observable's values, so the fallback is resolved then
            // as well.
            deliver(fallback)
        }

        override fun onNext(t: T & Any) {
            Timber.d("Core answered %s with '%s'", name, t)
            deliver(t)
        }

        override fun onSuccess(t: T & Any) {
            Timber.d("Core answered %s with single result '%s'", name, t)
            deliver(t)
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "Loading '%s' failed", name)
            Timber.e("Core encountered '%s' when loading <%s>, cf. warning log", e.javaClass.simpleName, name)
            when {
                // Host lookup failures and interrupted reads caused by a socket error reject with
                // code "101". An ApiError rejects with its own code and message, and anything else
                // rejects with the throwable.
                e is UnknownHostException || (e is InterruptedIOException && e.cause is SocketException) -> promise.reject("101", e)
                e is ApiError -> promise.reject(e.code.toString(), e.message)
                else -> promise.reject(e)
            }
        }
    }

    /**
     * Fixes the type to a list of campaigns and resolves it as an array.
     */
    private class ListObserver(name: String, promise: Promise) : PromiseObserver<List<FrontEndCampaign>>(name, promise,
        { campaigns -> campaigns.toArray() })

    /**
     * Resolves any iterable as a JS array through toArray.
     */
    private open class CollectionObserver<T : Iterable<*>>(name: String, promise: Promise, fallback: T? = null) :
        PromiseObserver<T>(name, promise, { it.toArray() }, fallback)

    /**
     * Resolves the value as a JS map through toMap.
     */
    private open class ValueObserver<T : Any?>(name: String, promise: Promise, fallback: T? = null) : PromiseObserver<T>(name, promise, { it.toMap() }, fallback)

    /**
     * Resolves the value unchanged, for plain values such as strings, paths or nulls.
     */
    private class OptionalValueObserver<T : Any?>(name: String, promise: Promise, fallback: T? = null) :
        PromiseObserver<T>(name, promise, { it }, fallback)

    /**
     * Sends each event to JS under its key with the payload as a map, and never touches a promise.
     * Completion is ignored. An error sends errorEvent when given, or else an ERROR event with the
     * throwable.
     */
    private open class EventObserver(reactContext: ReactApplicationContext, private val errorEvent: Event? = null) :
        Observer<Event>, SingleObserver<Event>, CompletableObserver {

        private val module = MSREventBridgeModule.getInstance(reactContext)

        override fun onSubscribe(d: Disposable) { }

        override fun onComplete() { }

        override fun onNext(e: Event) {
            emitEvent(e)
        }

        override fun onSuccess(e: Event) {
            emitEvent(e)
        }

        override fun onError(e: Throwable) {
            emitEvent(errorEvent ?: Event(Event.Key.ERROR, e))
        }

        protected fun emitEvent(event: Event) {
            // A null payload is sent as a null map.
            module.emitEvent(event.key.key, event.payload?.toMap())
        }
    }

    /**
     * Like EventObserver, but it also settles the promise. A Single resolves its payload. An
     * Observable resolves the payload of the last event on completion. For example, route events A
     * then B then completion send A and B to JS and resolve B's payload. An error sends errorEvent
     * and rejects.
     */
    private class ErrorEventObserver(reactContext: ReactApplicationContext, private val promise: Promise, errorEvent: Event) : EventObserver(reactContext, errorEvent) {

        /**
         * Stays null when an Observable completes without events, and then the promise resolves
         * null.
         */
        private var lastEvent: Event? = null

        override fun onNext(d: Event) {
            lastEvent = d
            super.onNext(d)
        }

        override fun onSuccess(e: Event) {
            // The event is sent to JS before the promise resolves with its payload.
            super.onSuccess(e)
            promise.resolve(e.payload.toMap())
        }

        override fun onComplete() {
            promise.resolve(lastEvent?.payload.toMap())
        }

        override fun onError(e: Throwable) {
            // The error event is sent before the rejection.
            super.onError(e)
            promise.reject(e)
        }
    }

    /**
     * Turns results into events with successCreator and errors with errorCreator. Each event is
     * sent to JS, and the promise resolves with the same payload map or rejects. A completion
     * without any value sends successCreator(null).
     */
    private open class EventResultObserver<T : Any>(reactContext: ReactApplicationContext, private val name: String, private val promise: Promise, private val successCreator: (T?) -> Event, private val errorCreator: (Throwable) -> Event) :
        Observer<T>, SingleObserver<T>, CompletableObserver {

        private val module = MSREventBridgeModule.getInstance(reactContext)

        override fun onSubscribe(d: Disposable) { }

        override fun onComplete() {
            // The flag keeps an Observable that completes after its value from sending a second,
            // empty result.
            if (!emitted) emitResult(null)
        }

        /** Whether a value was emitted (an Observer completes after its value) */
        private var emitted = false

        override fun onNext(t: T) {
            emitted = true
            emitResult(t)
        }

        override fun onSuccess(t: T) {
            // A Single only calls onSuccess and never onComplete, so it needs no flag.
            emitResult(t)
        }

        private fun emitError(e: Throwable) {
            errorCreator(e).let { event ->
                module.emitEvent(event.key.key, event.payload.toMap())
                // An ApiError rejects with its numeric code. Any other throwable rejects with the
                // code "Irrelevant" and its toString as the message.
                if (e is ApiError) promise.reject(e.code.toString(), e.message) else promise.reject("Irrelevant", e.toString(), e)
            }
        }

        /**
         * The same payload map is sent as the event and resolved to the promise.
         */
        private fun emitResult(t: T?) {
            successCreator(t).let { event ->
                val map = event.payload.toMap()
                module.emitEvent(event.key.key, map)
                promise.resolve(map)
            }
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "Core rejected '%s' with exception", name)
            emitError(e)
        }
    }

    /**
     * Singleton receiver for low-battery broadcasts. lastNotification starts at Instant.MIN and is
     * set to now each time an event is sent; TimeOut.NOTIFICATION_LOW_BATTERY decides whether
     * enough time has passed since then.
     */
    object BatteryLevelReceiver : BroadcastReceiver() {
        private var lastNotification: Instant = Instant.MIN
        override fun onReceive(context: Context, batteryStatus: Intent) {
            // Other actions are ignored, as is a broadcast that arrives before the time-out has
            // passed.
            if (batteryStatus.action == Intent.ACTION_BATTERY_LOW && TimeOut.NOTIFICATION_LOW_BATTERY.hasPassed(lastNotification)) {
                lastNotification = Instant.now()
                val map = WritableNativeMap()
                // The payload does not come from the broadcast; it is always a fixed level and
                // saving = true.
                map.putInt("level", 10)
                map.putBoolean("saving", true)
                // Sent through the broadcast's own context, since this object holds no module
                // reference.
                MSREventBridgeModule.emitEventContextReadonly(context, Event.Key.LOW_BATTERY.key, map)
            }
        }
    }

    /**
     * A function object, so it can be passed wherever the share provider expects a callback. Each
     * share update is sent under the given key as a map.
     */
    private class LocationShareListener(context: ReactApplicationContext, private val key: Event.Key) : (ShareProvider.LocationShare) -> Unit {

        private val module = MSREventBridgeModule.getInstance(context)

        fun emitUpdate(it: ShareProvider.LocationShare) {
            module.emitEvent(key.key, it.toMap())
        }

        override fun invoke(it: ShareProvider.LocationShare) {
            emitUpdate(it)
        }

    }

    /**
     * Errors values carry the code, message and exception used for the rejection.
     */
    private fun reject(promise: Promise, error: Errors) {
        promise.reject(error.code, error.message, error.exception)
    }

    /**
     * Position sources in order: the provider's user fix (restricted to the guide when asked),
     * then the manager's position unless it equals (0.0, 0.0), then the network location. For
     * example, with no provider and a manager position of (48.1, 11.5), the result is that point
     * on the current floor.
     */
    private fun userPosition(restrictToGuide: Boolean = false): Location? {
        val location = LocationProvider.instance?.ofUser(restrictToGuide)?.let { LatLong(it.latitude, it.longitude) }
                ?: DratetroManager.getInstance().position.takeIf { it != LatLong(0.0, 0.0) }
                ?: com.dratetro.app.android.dratetro.core.Utils.getNetworkLocation(reactContext)
        // The floor is taken from the provider's unrestricted fix, or from the manager's current
        // floor, even when the coordinates came from a fallback source.
        return location?.run { Location(latitude, longitude, LocationProvider.instance?.ofUser()?.floor ?: DratetroManager.getInstance().currentFloor) }
    }
}
