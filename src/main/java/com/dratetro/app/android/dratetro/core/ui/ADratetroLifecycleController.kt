/*
 * Connects Android activity lifecycle callbacks to the shared DratetroManager. Constructing it
 * registers it with the manager, pauses positioning and, when an activity is given, initializes
 * the Cache. When the activity is created, it logs in if there is no token, checks the locale,
 * sets up positioning and then handles the starting intent; resuming the activity resumes
 * positioning, enables NFC and handles the intent again. Handling an intent takes a tag ID,
 * resolves it through TagProvider and opens its guide through DratetroManager.openGuide, which
 * reports back through onTagResolved. Most members dereference dratetroManager with !!, so it must
 * be non-null.
 */
package com.dratetro.app.android.dratetro.core.ui

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.core.AccessibilityEngine
import com.dratetro.app.android.dratetro.core.CampaignEngine
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.IDratetroManager
import com.dratetro.app.android.dratetro.core.R
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.app.android.dratetro.core.TagProvider
import com.dratetro.app.android.dratetro.core.Utils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.cache.KoreDatabase
import com.dratetro.app.android.dratetro.core.helper.NFC
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UploadInAppStatistics
import com.dratetro.app.android.dratetro.core.networking.UploadStatisticsService
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.Location
import com.dratetro.base.persistence.Cache
import com.dratetro.concurrent.Schkeduler
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.ICps
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.cps.listener.PositionController
import com.google.common.base.Preconditions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
abstract class ADratetroLifecycleController(val activity: Activity?) : QRDecodedCallback,
    IOnPositionCallback, IDratetroActivity, Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * One logger shared by all instances; it is used for positioning setup and decoded QR
         * codes.
         */
        private val logger = LoggerFactory.getLogger(ADratetroLifecycleController::class.java)
    }

    /**
     * Maps a tag to its key, origin or URL and, for resolved shares, the first part of the root
     * tag's pair.
     *
     * @return The pair of key or origin and the possibly `null` origin of a share's root tag
     */
    @Suppress("CascadeIf")
    private fun ConTag?.resolveOriginPair(): Pair<String, String?> {
        // A share recurses into its root tag, so the pair is the share key plus the root's first
        // element. For example, a share with key "k" whose root is Standard with origin "o" yields
        // ("k", "o").
        return if (this is ConTag.ResolvedShare) {
            Pair(this.key, rootTag.resolveOriginPair().first)
        } else if (this is ConTag.Standard) {
            Pair(this.origin, null)
        } else if (this is ConTag.Parking) {
            Pair(this.origin, null)
        } else if (this is ConTag.Invalid) {
            Pair(this.url, null)
        } else if (this is ConTag.Routing) {
            // Routing tags take their origin's pair unchanged, so a routing tag over a share still
            // carries the share's root value.
            this.origin.resolveOriginPair()
        } else if (this is ConTag.News) {
            Pair(this.origin, null)
        } else if (this is ConTag.Asset) {
            Pair(this.origin, null)
        } else {
            // This also covers a null receiver: toString on null yields "null", giving ("null",
            // null).
            Pair(this.toString(), null)
        }
    }

    /** Keeps track if the controller was started via [start].  */
    var isStarted: Boolean = false

    /**
     * Indicates if Dratetro was started with a pin tag.
     */
    private var startedWithPin: Boolean = false

    override fun getStartedWithPinTag(): Boolean
        = startedWithPin

    /**
     * Created in setUpPositioning and null before that; positionChanged dereferences it with !!.
     */
    private var positionController: PositionController? = null
    /**
     * Callers queue actions here. start runs them in insertion order and then clears the list, so
     * each action runs at most once.
     */
    val delayedCallbacks: MutableList<() -> Unit> = ArrayList()
    protected var dratetroManager: DratetroManager? = DratetroManager.getInstance()


    /**
     * Throws if dratetroManager is null.
     */
    val cps: ICps
        get() = dratetroManager!!.cps

    /**
     * Registration and pausing run before any lifecycle callback; positioning only resumes in
     * onActivityResumed or start. The cache maintainer's lambda opens the writable database only
     * when it is called.
     */
    init {
        DratetroManager.getInstance().setLifecycleController(this)
        DratetroManager.getInstance().cps.pause()

        if (activity != null) {
            Cache.initialize(
                Triple(
                    KoreDatabase.getInstance(activity),
                    Schkeduler(activity.applicationContext as Application),
                    GuideContentProvider.CacheMaintainer(
                        activity
                    ) { DataHub.getDataHub(activity).cacheDatabase.writableDatabase })
            )
        }
    }

    /**
     * Throws if dratetroManager is null.
     */
    fun getActivePlugins(): List<ICps.Plugins> {
        return dratetroManager!!.cps.activePlugins
    }

    /**
     * Login user without any alert
     */
    private fun loginUser(activity: Activity) {
        // A login is only sent while the token is null or empty, so later activity creations skip
        // it once a token is stored.
        if (dratetroManager?.userToken.isNullOrEmpty()) {
            val builder = UnifiedBackendRequest.Builder()
            builder.add(
                UnifiedBackendRequest.LoginFunction(
                    dratetroManager!!.settingsProvider.configApiUser,
                    dratetroManager!!.settingsProvider.configApiPassword
                )
            )
            // The call is asynchronous. Only a successful HTTP response whose body also reports
            // success stores the first LOGIN result's token; any other outcome, including
            // onFailure, leaves the token empty, so the next creation tries again.
            builder.call(activity, object : retrofit2.Callback<UnifiedBackendRequest.StrictResponse> {
                override fun onResponse(
                    call: Call<UnifiedBackendRequest.StrictResponse>,
                    response: Response<UnifiedBackendRequest.StrictResponse>
                ) {
                    if (response.isSuccessful && response.body()?.isSuccessful == true) {
                        response.body()?.let {
                            it[UnifiedBackendRequest.Builder.Function.LOGIN]
                                ?.filterIsInstance<UnifiedBackendRequest.LoginFunction.Result>()
                                ?.firstOrNull()
                                ?.let { result ->
                                    dratetroManager!!.userToken = result.userToken
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
                }

            })
        }
    }

    /**
     * Checks if locale has changed and asks for cache deletion
     */
    private fun checkLocaleChange() {
        val lastLocalePref = Preferences.APP_STATE_LOCALE
        val lastLocale = lastLocalePref.getString(this.activity!!)
        val currLocale = DratetroManager.getLocale(this.activity).toString()
        // check if locale has changed
        if (lastLocale != null) {
            // On a mismatch, the dialog is posted 500 ms later on the current thread's looper. The
            // stored locale is not changed here; only the dialog's Ignore and Yes buttons store
            // it, so cancelling or pressing No means the dialog returns on the next creation.
            if (lastLocale != currLocale) {
                Handler().postDelayed({ this.confirmedCacheDeletion() }, 500)
            }
        } else {
            // initial locale set
            lastLocalePref.setValue(this.activity, currLocale)
        }
    }

    private fun setUpPositioning() {
        logger.info("Cps Instance is getting created.")
        dratetroManager!!.cps.disableOutsidePosition(true)

        // The speed set here is the one positionChanged forwards to onPositionChanged.
        positionController = PositionController()
        positionController!!.updateSpeed = Cps.UpdateSpeed.FAST
        positionController!!.setOnPositionCallback(this)
        dratetroManager!!.cps.registerPositionController(positionController)

        // Loading the plugins also forces a CPS reinitialization.
        loadCpsPlugins(ICps.Plugins.STEP_DETECTION, ICps.Plugins.COMPASS)

        // Seeds both CPS and the manager with the network location. The update below then prefers
        // this manager position over the saved one, but takes the floor from the saved location
        // when one exists.
        val pos = Utils.getNetworkLocation(activity)
        dratetroManager!!.cps.forcePosition(pos, false)
        dratetroManager!!.position = pos
        updatePositionAndFloorInCPS()
    }

    /**
     * Processes the activity's starting intent once and opens the Guide of the tag it refers to.
     *
     * @param activity The activity whose starting intent is processed.
     * @param fallback The tag ID used when the intent yields no other tag to be opened.
     */
    private fun handleStartingIntent(activity: Activity, fallback: String?) {
        activity.intent.run {
            // The "consumed" extra is written into the same intent, so the call from
            // onActivityCreated and the one from the following onActivityResumed process a given
            // intent only once.
            if (!getBooleanExtra("consumed", false)) {
                putExtra("consumed", true)
                Timber.d("Processing starting Intent with '%s' data", data)

                // The tag considered open: the manager's current tag ID, or the fallback when
                // there is no current tag.
                val previousTag = dratetroManager!!.currentTag?.tagID ?: fallback

                ((NFC.readUrl(this)?.lastPathSegment ?: data?.lastPathSegment)?.run {
                    return@run if (this == previousTag) null else this
                }?.run {
                    // Only reached when a new segment was found; the flag records whether the
                    // intent had a data string.
                    Preferences.APP_STATE_REFERRAL_PROCESSED.setValue(activity, dataString != null)
                    // use the segment unless the URI is hierarchical and carries a "t" parameter
                    return@run if (data?.let { !it.isHierarchical || it.getQueryParameter("t") == null } != false) {
                        this
                    } else {
                        null
                    }
                } ?: fallback)?.let { restoredTag ->
                    openGuideForTag(restoredTag, activity, previousTag)
                }
            } else {
                Timber.v("Ignoring starting Intent with data '%s'", dataString)
            }
        }

    }

    private fun openGuideForTag(tag: String, activity: Activity, previousTag: String?) {
        Timber.i("Automatically opening Guide for '%s'", tag)

        // The state is set before the asynchronous resolution, whose callback may arrive later.
        dratetroManager!!.currentState = IDratetroManager.State.GETTING_DATA

        // TagProvider resolves the string and hands the ConTag, possibly null, to
        // openResolvedGuide.
        TagProvider(
            { tag2 -> openResolvedGuide(activity, previousTag, tag2) },
            ShareProvider.CreationParameter(activity)
        ).processTagUri(tag)
    }

    private fun openResolvedGuide(activity: Activity, previousTag: String?, tag: ConTag?) {
        // For a share, the second element (the root's value) is non-null and becomes the guide
        // URI; otherwise the first element is used. For example, share "k" with root "o" opens
        // "o", and Standard "o2" opens "o2".
        val (origin, shareKey) = tag.resolveOriginPair()
        // INVALID tags are reported here, before openGuide; the openGuide callback reports the tag
        // again whenever it is invoked.
        if (tag?.types?.contains(ConTag.Type.INVALID) == true) {
            onTagResolved(tag)
        }
        // The tag is passed on only when it is a ResolvedShare; otherwise null is passed.
        val guide = RestorePreviousGuide(
            activity,
            previousTag,
            shareKey ?: origin,
            this,
            tag.takeIf { it is ConTag.ResolvedShare }
        )
        dratetroManager!!.openGuide(Uri.parse(shareKey ?: origin), guide, object : Callback {
            override fun invoke() {
                onTagResolved(tag)
            }
        })
    }

    /**
     * Loads CPS plugins.
     *
     * @param plugins the plugins to be loaded.
     */
    fun loadCpsPlugins(vararg plugins: ICps.Plugins) {
        // Passing several plugins in one call triggers one reinitialization instead of one per
        // plugin.
        dratetroManager!!.cps.loadPlugins(*plugins)
        dratetroManager!!.cps.forceReinitialization(15)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        loginUser(activity)
        checkLocaleChange()
        setUpPositioning()
        handleStartingIntent(activity, Preferences.APP_STATE_LAST_TAG.getString(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Positioning is only unregistered and shut down when no live sharing is running; the
        // accessibility engine is stopped in every case.
        if (ShareProvider.getInstance(activity).statusLiveSharing().isEmpty()) {
            if (positionController != null) dratetroManager!!.cps.unregisterPositionController(
                positionController
            )
            cps.shutdownCPS()
        }

        AccessibilityEngine
            .getInstance(activity)
            .stop()
    }

    override fun onActivityStarted(activity: Activity) {
        // Empty method required by implementing Application.ActivityLifeCycleCallbacks
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared on every pause; only start sets it again.
        isStarted = false
        // The same live-sharing check as on destroy keeps positioning running while a share is
        // live.
        if (ShareProvider.getInstance(activity).statusLiveSharing().isEmpty()) {
            dratetroManager!!.cps.pause()
        }

        NFC.disableGreedyNFC()

        dratetroManager!!.currentAndroidState = IDratetroManager.AndroidState.BACKGROUND
        // Saves with a null bundle at pause; the real bundle is only passed in
        // onActivitySaveInstanceState.
        dratetroManager!!.onSaveState(null)
    }

    override fun onActivityResumed(activity: Activity) {
        // Resumes unconditionally, balancing the pauses in the constructor and in
        // onActivityPaused.
        cps.resume()
        NFC.setPackMan(activity.packageManager)
        NFC.enableGreedyNFC(activity)

        // Registering again makes the most recently resumed controller the manager's controller.
        dratetroManager!!.setLifecycleController(this)

        var dratetro  = activity.intent?.dataString
        // Maps the "dratetro:" scheme onto the short host before the result is used as the fallback
        // tag.
        dratetro = dratetro?.replace("dratetro:", "http://short.example/")
        // A missing "changeGuide" extra counts as true; only an explicit false skips the handling.
        // Apart from that, the "consumed" extra still prevents a second pass.
        if (activity.intent.getBooleanExtra("changeGuide", true))
            handleStartingIntent(activity, if (dratetro == "http://short.example///activation/")
                null
            else
                dratetro

            )
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        dratetroManager!!.onSaveState(outState)
    }

    override fun onActivityStopped(activity: Activity) {
        // save latest position and floor
        dratetroManager?.let {
            // The position is saved with the current floor only when both the manager and its
            // position are non-null.
            it.position?.let { pos ->
                Preferences.APP_STATE_LAST_POSITION.setValue(
                    activity,
                    Location(
                        pos.latitude,
                        pos.longitude,
                        dratetroManager!!.currentFloor
                    )
                )
            }
        }
        // The running shares and subscriptions are kept for the next start (restoreSubscriptions).
        ShareProvider.getInstance(activity).sharing.onStop()

        // Both preferences are read with !!, so a null value throws. The two uploads are started
        // independently.
        val pos = Preferences.STATISTICS_POSITION.getBoolean(activity)!!
        if (pos)
            UploadStatisticsService.startOnceMore(activity.baseContext)
        val stat = Preferences.STATISTICS_USAGE.getBoolean(activity)!!
        if (stat)
            UploadInAppStatistics.startOnceMore(activity.baseContext)
    }

    override fun onQrDecoded(url: String) {
        Preconditions.checkNotNull(url)
        ADratetroLifecycleController.logger.info("Decoded QR, setting scanned tag")
        // Opens the guide directly, without RestorePreviousGuide or a callback, so onTagResolved
        // is not called.
        dratetroManager!!.openGuide(Uri.parse(url), null, null)
    }

    override fun positionChanged(
        pos: LatLong?,
        bearing: Double,
        inaccuracy: Double,
        positionType: IOnPositionCallback.PositionType?
    ) {
        // Null positions are dropped; others are passed on as a new LatLong together with the
        // controller's update speed.
        if (pos == null) {
            return
        }
        onPositionChanged(
            LatLong(pos.latitude, pos.longitude),
            bearing,
            positionController!!.updateSpeed,
            inaccuracy,
            positionType
        )
    }

    /**
     * Unlike intent handling, this has no "consumed" check and does not skip the current tag;
     * nothing happens without an activity or a path segment.
     */
    fun processAsStartingUri(tag: Uri) {
        activity?.run {
            tag.lastPathSegment?.let { cloudID ->
                openGuideForTag(cloudID, this, dratetroManager!!.currentTag?.tagID)
            }
        }
    }

    /**
     * Reset position type to normal.
     */
    fun resetPositionType() {
        dratetroManager!!.cps.resetPositionType()
    }

    fun start(isResumed: Boolean) {
        isStarted = true
        // Queued actions run before CPS resumes and before the engines start.
        for (callback in delayedCallbacks) callback.invoke()
        delayedCallbacks.clear()
        dratetroManager!!.cps.resume()

        CampaignEngine
            .getInstance(activity!!)
            .start()

        AccessibilityEngine
            .getInstance(activity)
            .start()
    }

    /**
     * Unloads CPS plugins.
     *
     * @param plugins the plugins to be unloaded.
     */
    fun unloadCpsPlugins(vararg plugins: ICps.Plugins) {
        dratetroManager!!.cps.unloadPlugins(*plugins)
    }

    fun updatePositionAndFloorInCPS() {
        activity?.run {
            // get last position to check if position was found before
            val res = Preferences.APP_STATE_LAST_POSITION.getValue(this) as Location?

            val pos: LatLong? = dratetroManager!!.position ?: res?.let { LatLong(it) }
            dratetroManager!!.cps.forcePosition(pos, false)
            dratetroManager!!.cps.forceFloor(res?.floor ?: dratetroManager!!.currentFloor)
        }
    }

    fun confirmedCacheDeletion() {
        // Uses the default locale-change title and message.
        confirmedCacheDeletion(null, null)
    }

    /**
     * Asks to invalidate cache after change of language.
     */
    fun confirmedCacheDeletion(
        @StringRes title: Int? = null,
        @StringRes message: Int? = null
    ) {
        val lastLocalePref = Preferences.APP_STATE_LOCALE
        val currLocale = DratetroManager.getLocale(this.activity).toString()

        val builder = AlertDialog.Builder(
            this.activity!!,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
            .setTitle(title ?: R.string.confirmation_title_locale_change)
            .setMessage(message ?: R.string.confirmation_message_locale_change)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setOnCancelListener { dialog -> } // Ignore
            .setNeutralButton(R.string.confirmation_ignore) { dialog, which ->
                lastLocalePref.setValue(this.activity, currLocale)
            }
            .setNegativeButton(R.string.confirmation_no) { dialog, which -> }
            .setPositiveButton(R.string.confirmation_yes) { dialog, which ->
                DataHub.getDataHub(this.activity).resetCacheDatabase()
                lastLocalePref.setValue(this.activity, currLocale)

                val currentTag = dratetroManager!!.currentTag
                if (currentTag != null && currentTag.tagID != null) {
                    dratetroManager!!.managerUIO.showDownloadNotification(ConTag.Standard(currentTag.tagID))
                } else {
                    dratetroManager!!.managerUIO.showDownloadNotification(null)
                }

            }

        // The Single never emits; subscribing on the main thread only makes builder.show run
        // there.
        Single.create<Any> {
            builder.show()
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    abstract override fun selectItem(position: Int)

    /**
     * Callback passed to [DratetroManager.openGuide].
     */
    interface Callback {
        // Called by openGuide; openResolvedGuide uses it to report the tag through onTagResolved.
        fun invoke()
    }
}
