/*
 * Manages notifications for time-triggered campaigns. Subscribing marks a trigger as subscribed in
 * the cache database, arms an exact wake-up alarm for the campaign's next occurrence and, if
 * location permission is held, registers passive location updates. A fired alarm reaches
 * NotificationAlarmReceiver, which reloads the subscribed campaign, checks its constraints and
 * posts a notification; UnsubscribeReceiver reverses a subscription. Each location update reaches
 * GeoFenceReceiver, which enqueues a RescheduleWorker that cancels and re-arms the alarms of
 * subscribed campaigns. On Android 13 and later the singleton asks for missing permissions through
 * the latest created activity and retries the subscription once they are granted.
 */
package com.dratetro.app.android.dratetro.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SimpleActivityLifecycleCallback
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.helper.LoggingObserver
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.Image
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.campaign.Constraints

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.threeten.bp.Duration
import org.threeten.bp.Instant

import timber.log.Timber

/**
 * The lifecycle hooks take effect only where an instance is registered for activity lifecycle
 * callbacks. The receivers and the worker below create their own instances with the private
 * constructor, which nested classes may call; those instances have no permission launcher.
 */
@Keep
class RepeatingCampaignEngine private constructor(
    private val context: Context)
    : SimpleActivityLifecycleCallback() {

    /**
     * The holder is given the private constructor, so outside code gets the engine through the
     * holder with a Context.
     */
    companion object : SingletonHolder<RepeatingCampaignEngine, Context>(::RepeatingCampaignEngine) {
        val TIME_EPSILON: Duration = Duration.ofSeconds(1)

        /**
         * Keys shared by the intents built here and the receivers that read them. XTRA_LATITUDE
         * and XTRA_LONGITUDE are keys in the WorkManager input Data, not intent extras.
         */
        const val XTRA_CAMPAIGN_EVENT_TIME = "eventTime"
        const val XTRA_CAMPAIGN_TRIGGER_ID = "triggerID"
        const val XTRA_LATITUDE = "latitude"
        const val XTRA_LONGITUDE = "longitude"

        /**
         * Work with this tag is cancelled by unsubscribe once no trigger is left subscribed.
         */
        const val KEY_WORK_RESCHEDULING = "Reschedule campaigns"

        /**
         * Builds the broadcast handled by UnsubscribeReceiver. The trigger ID extra is required,
         * because the receiver throws without it.
         */
        internal fun unsubscribeIntent(context: Context, triggerID: Int): Intent {
            return Intent(context, UnsubscribeReceiver::class.java)
                .putExtra(XTRA_CAMPAIGN_TRIGGER_ID, triggerID)
        }

        /**
         * PendingIntents are matched by component and request code, not by extras. An intent built
         * here without eventTime therefore identifies the same alarm as one built with it, so
         * unscheduleNotification can cancel an alarm without knowing its time.
         */
        private fun createNotificationIntent(
                context: Context,
                triggerID: Int,
                eventTime: Instant? = null
        ): Intent {
            return Intent(context, NotificationAlarmReceiver::class.java).also {
                it.putExtra(XTRA_CAMPAIGN_TRIGGER_ID, triggerID)
                // The event time is stored as a Serializable threeten Instant, and
                // NotificationAlarmReceiver reads it back with getSerializableExtra.
                if (null !== eventTime) it.putExtra(XTRA_CAMPAIGN_EVENT_TIME, eventTime)
            }
        }
    }

    /**
     * Launcher of the most recently created ActivityResultCaller activity, together with the
     * trigger ID waiting for its permission result. It is null when no such activity is alive.
     */
    private var permissionCallback: ParameterizedActivityResultLauncher? = null
    private var permissionActivity: Activity? = null

    /**
     * Launchers must be registered before the activity is started, which is why registration
     * happens here. Each new eligible activity replaces the previous activity's launcher.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is ActivityResultCaller) {
            permissionActivity = activity
            permissionCallback = ParameterizedActivityResultLauncher(
                    activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                        if (permissions.isEmpty() || permissions.entries.all { it.value }) {
                            Timber.i("Permission granted")

                            // The retry goes through subscribe again, which re-checks permissions
                            // with checkSelfPermission. params is not cleared afterwards.
                            this.permissionCallback?.params?.let { subscribe(it) }
                        } else {
                            Timber.i("Permission rejected")
                        }
                    }
            )
        }
    }

    /**
     * Only the activity that owns the launcher clears it, so destroying an older activity leaves a
     * newer launcher in place.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity === permissionActivity) {
            permissionCallback = null
            permissionActivity = null
        }
    }

    /**
     * Returns false while permissions are missing or when subscribeActual finds no location
     * permission. A true result does not mean that the campaign was found or that an alarm was
     * armed.
     */
    @SuppressLint("InlinedApi")
    @Keep
    fun subscribe(triggerID: Int): Boolean {
        with(RepeatingCampaignEngine::class.java.simpleName) {
            Timber.tag(this).i("Subscribing for campaign notification to trigger $triggerID")
        }

        // Below Android 12 no runtime permission is checked. On Android 12 and 12L the list below
        // is empty, so those versions also go straight to subscribeActual; only Android 13 and
        // later check USE_EXACT_ALARM and POST_NOTIFICATIONS.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            subscribeActual(triggerID)
        } else {
            listOfNotNull(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.USE_EXACT_ALARM else null,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
            ).let { permissions ->
                if (permissions.isNotEmpty()) {
                    // If either permission is missing, a request is launched only when a launcher
                    // exists, and the trigger ID is stored so the result callback can retry.
                    // Without a launcher the call just returns false.
                    if (!permissions.all { permission -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED }) {
                        this.permissionCallback?.let {
                            it.params = triggerID
                            it.launcher.launch(permissions.toTypedArray())
                        }

                        // return@let ends the let block, and its value becomes subscribe's result.
                        return@let false
                    }
                }

                return@let subscribeActual(triggerID)
            }
        }
    }

    /**
     * Marks and schedules the campaign through the observer, independently of the return value.
     * The flag returned reflects only whether location updates were registered.
     */
    private fun subscribeActual(
            triggerID: Int
    ): Boolean {
        // Lookup failures are logged by LoggingObserver with this message and tag rather than
        // propagated to the caller.
        CampaignProvider.getInstance(context)
            .getProvider(triggerID = triggerID, subscribed = false, types = arrayOf(Tables.Campaign.Realm.Type.TIME))
            .safeSubscribe(object : LoggingObserver<Campaign> (
                    "Failed to get campaign with ID $triggerID",
                    RepeatingCampaignEngine::class.simpleName!!) {
                override fun onNext(campaign: Campaign) {
                    Timber.tag(RepeatingCampaignEngine::class.java.simpleName)
                        .i("Subscribing for campaign notification to trigger $triggerID → campaign $campaign")
                    // The trigger ID is bound to the @tid placeholder. The
                    // NotificationAlarmReceiver and RescheduleWorker lookups ask for subscribed
                    // campaigns, and unsubscribe counts rows with this flag.
                    DataHub.getDataHub(context).cacheDatabase.writableDatabase.update(
                            Tables.Campaign.Realm.Time.tableName,
                            ContentValues().also { it.put("subscribed", true) },
                            "id = @tid",
                            arrayOf(triggerID.toString())
                    )

                    scheduleNotification(campaign)
                }
            })

        // Either fine or coarse location permission is enough.
        return if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Request code 0 and this component identify a single location PendingIntent shared by
            // all triggers, and unsubscribe looks it up with the same values. Passive updates are
            // requested with a minimum interval of five minutes and a minimum distance of 500
            // metres.
            val intent = Intent(context, GeoFenceReceiver::class.java)
            // From Android 12 on, a mutability flag must be given. This one must be mutable
            // because the location service adds the new Location to the intent's extras, which
            // GeoFenceReceiver reads.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            else
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        Duration.ofMinutes(5).toMillis(),
                        500f,
                        pendingIntent
                )

            true
        } else {
            false
        }
    }

    /**
     * Steps run in this order: cancel the alarm, clear the flag, then count the remaining
     * subscribed rows. Location updates and reschedule work stop only when that count is zero.
     */
    @Keep
    fun unsubscribe(triggerID: Int) {
        Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Unsubscribing campaign notification for trigger %d", triggerID)

        DataHub.getDataHub(context).cacheDatabase.writableDatabase.also { db ->
            unscheduleNotification(triggerID)

            db.update(
                    Tables.Campaign.Realm.Time.tableName,
                    ContentValues().also { it.put("subscribed", false) },
                    "id = @tid",
                    arrayOf(triggerID.toString())
            )

            // If singleCount returns null, nothing further is stopped.
            Databases(db).singleCount(
                    table = Tables.Campaign.Realm.Time.tableName,
                    column = "subscribed",
                    selection = "subscribed = 1"
            )?.let {
                // The inner expression is null when the count is positive, so the branch runs only
                // for counts of zero or below. For example, a count of 2 gives null and the branch
                // is skipped, while a count of 0 gives 0 and everything is stopped.
                if (null !== (if (it.toInt() > 0) null else it)) {
                    /* There are no more subscriptions → stop re-scheduling also. */
                    WorkManager.getInstance(context).cancelAllWorkByTag(KEY_WORK_RESCHEDULING)
                    // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so
                    // removeUpdates runs only if subscribeActual registered one.
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            Intent(context, GeoFenceReceiver::class.java),
                            PendingIntent.FLAG_NO_CREATE or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    )?.let { pendingIntent ->
                        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(pendingIntent)
                    }
                }
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT creates the PendingIntent if none exists. cancel then removes any alarm
     * armed with the same trigger ID as request code, and does nothing otherwise.
     */
    private fun unscheduleNotification(triggerId: Int) {
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let {
            PendingIntent.getBroadcast(
                    context,
                    triggerId,
                    createNotificationIntent(context, triggerId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )?.let { pendingIntent ->
                Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Unschedule campaign notifications for trigger $triggerId")

                it.cancel(pendingIntent)
            }
        }
    }

    /**
     * Does nothing when nextOccurrence returns null. Only the trigger that nextOccurrence returns
     * is armed; because its ID is the request code, arming it again replaces that trigger's
     * earlier alarm instead of adding another.
     */
    private fun scheduleNotification(campaign: Campaign) {
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let {
            // The fully qualified name refers to the campaign library's engine, not this class.
            // The extra is built from whole epoch seconds while the alarm uses milliseconds: an
            // occurrence 1.75 s after the epoch is stored as 1 s but fires at 1750 ms.
            com.dratetro.campaign.RepeatingCampaignEngine.nextOccurrence(campaign)?.let { (trigger, nextOccurrence) ->
                PendingIntent.getBroadcast(
                        context,
                        trigger.id,
                        createNotificationIntent(context, trigger.id, Instant.ofEpochSecond(nextOccurrence.epochSeconds)),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ).also { pi ->
                    Timber.tag(RepeatingCampaignEngine::class.java.simpleName)
                        .i("Schedule notification for ${trigger.id} at $nextOccurrence (i.e. ${nextOccurrence.toLocalDateTime(TimeZone.currentSystemDefault())})")
                    // Arms an exact RTC_WAKEUP alarm that may fire while the device is idle;
                    // AlarmManagerCompat chooses the call available on the device's API level.
                    AlarmManagerCompat.setExactAndAllowWhileIdle(
                            it,
                            AlarmManager.RTC_WAKEUP,
                            nextOccurrence.toEpochMilliseconds(),
                            pi
                    )
                }
            }
        }
    }

    /**
     * Throws on a missing trigger ID. Otherwise it shows a toast, unsubscribes through a newly
     * constructed engine and cancels the notification whose ID equals the trigger ID.
     */
    class UnsubscribeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val triggerId =
                    if (intent.hasExtra(XTRA_CAMPAIGN_TRIGGER_ID))
                        intent.getIntExtra(XTRA_CAMPAIGN_TRIGGER_ID, 0)
                    else
                        throw IllegalArgumentException("Received campaign unsubscribe broadcast without trigger ID")

            Toast.makeText(context, "Unsubscribed Campaign with Trigger $triggerId", Toast.LENGTH_LONG).show()

            RepeatingCampaignEngine(context).unsubscribe(triggerId)

            NotificationManagerCompat.from(context).cancel(triggerId)
        }
    }

    /**
     * Handles a fired alarm. It reloads the subscribed campaign, checks its constraints against
     * the device's locations and posts a notification only when they are met.
     */
    class NotificationAlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val triggerId =
                    if (intent.hasExtra(XTRA_CAMPAIGN_TRIGGER_ID))
                        intent.getIntExtra(XTRA_CAMPAIGN_TRIGGER_ID, 0)
                    else
                        throw IllegalArgumentException("Received campaign schedule broadcast without trigger ID")
            Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Received scheduled alarm broadcast for Campaign (triggerID: $triggerId)")
            
            // If no campaign arrives within 10 seconds, the timeout error is logged by
            // LoggingObserver and no notification is shown.
            CampaignProvider.getInstance(context)
                .getProvider(triggerID = triggerId, subscribed = true)
                .timeout(10, TimeUnit.SECONDS)
                .safeSubscribe(object : LoggingObserver<Campaign>(
                        "Failed to get Campaign with triggerID $triggerId",
                        RepeatingCampaignEngine::class.simpleName!!) {
                    override fun onNext(campaign: Campaign) {
                        Timber.tag(RepeatingCampaignEngine::class.java.simpleName).v("Validating constraints for scheduled Campaign (triggerID $triggerId)")

                        // The tag resolver blocks on ofTag for each tag, and onErrorComplete turns
                        // errors into a null result. A null tag maps straight to null.
                        with(LocationProvider.getInstance(context)) {
                            // When the constraints are met, the campaign image is fetched
                            // blocking. Because .let follows ?.uri without a safe call, the
                            // notification is still built, with a null image URI, when no image
                            // exists. If toFrontendCampaign returns null, no notification is
                            // shown. The alarm's event time extra is passed on, or null if absent.
                            ofDevice().let { locations ->
                                Constraints.check(
                                        campaign,
                                        locations,
                                        { tag -> tag?.let { ofTag(it).onErrorComplete().blockingGet() } },
                                        true,
                                        triggerId
                                ) { met ->
                                    if (met == true) {
                                        (ImageProvider(context).getImageObservable(
                                                Image.Type.CAMPAIGN,
                                                campaign.guideID,
                                                campaign.id
                                        ).blockingFirst(null) as Frontend.ImageResource?)?.uri.let { uri ->
                                            campaign.toFrontendCampaign(triggerId)?.let { frontEndCampaign ->
                                                NotificationProvider.Builder.show(
                                                        context,
                                                        frontEndCampaign.copy(
                                                                event = campaign.event.copy(
                                                                        imageUri = uri
                                                                )
                                                        ),
                                                        triggerId,
                                                        intent.getSerializableExtra(XTRA_CAMPAIGN_EVENT_TIME) as Instant?
                                                )
                                            }
                                        }
                                    } else {
                                        // A false or null constraint result only logs.
                                        with(RepeatingCampaignEngine::class.java.simpleName) {
                                            Timber
                                                .tag(this)
                                                .i("No notification for Campaign %d, constraints not met", campaign.id)
                                        }
                                    }
                                }
                            }
                        }

                    }
                })
        }
    }

    /**
     * Enqueued by GeoFenceReceiver and acting as its own observer, it re-arms the alarms of every
     * subscribed campaign the provider emits.
     */
    class RescheduleWorker(
            private val context: Context,
            params: WorkerParameters)
        : Worker(context, params), Observer<Campaign> {
        /**
         * The subscription handle, errors and completion are ignored. A failing query therefore
         * leaves existing alarms untouched.
         */
        override fun onSubscribe(d: Disposable) {
        }

        override fun onError(e: Throwable) {
        }

        override fun onComplete() {
        }

        /**
         * Returns success right after subscribing. The result does not depend on anything the
         * observer receives later.
         */
        override fun doWork(): Result {
            Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Checking campaigns for (re)scheduling")
            /* Re-schedule all subscribed campaigns */
            CampaignProvider.getInstance(context).getProvider(subscribed = true).subscribe(this)

            return Result.success()
        }

        /**
         * Each campaign is rebuilt from scratch: every time trigger's alarm is cancelled, then
         * scheduleNotification is called once per time trigger. Each call arms only the trigger
         * that nextOccurrence returns, so three time triggers give three cancellations but leave
         * at most one alarm per distinct trigger returned.
         */
        override fun onNext(campaign: Campaign) {
            Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Rescheduling campaign %d's notifications", campaign.id)
            val engine = RepeatingCampaignEngine(this.context)

            /* Clean up all, from scratch */
            campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>().forEach { trigger ->
                Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Rescheduling (unschedule) campaign notifications for trigger %d", trigger.id)
                engine.unscheduleNotification(trigger.id)
            }

            // An interrupted sleep is logged, and rescheduling still continues.
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                Timber.tag(RepeatingCampaignEngine::class.java.simpleName).e(e, "Sleeping re-scheduling thread failed!")
            }

            campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>().forEach { trigger ->
                Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Rescheduling (re-schedule) campaign notifications for trigger %d", trigger.id)
                engine.scheduleNotification(campaign)
            }
        }
    }

    /**
     * Reads the Location that the location service puts under KEY_LOCATION_CHANGED, and ignores
     * broadcasts without one. Each update that carries a location enqueues a separate
     * RescheduleWorker request with the coordinates.
     */
    class GeoFenceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.let {
                (it.getParcelable(LocationManager.KEY_LOCATION_CHANGED) as Location?)?.let { location ->
                    Timber.tag(RepeatingCampaignEngine::class.java.simpleName).d("Received location update: %s", location)

                    WorkManager.getInstance(context).enqueue(
                            OneTimeWorkRequest.Builder(RescheduleWorker::class.java)
                                .setInputData(
                                        Data.Builder()
                                            .putDouble(XTRA_LATITUDE, location.latitude)
                                            .putDouble(XTRA_LONGITUDE, location.longitude)
                                            .build()
                                )
                                .build()
                    )
                }
            }
        }
    }

    /**
     * Pairs the current activity's permission launcher with the trigger ID awaiting the result.
     * Each new request overwrites params, so only the latest trigger is retried.
     */
    private data class ParameterizedActivityResultLauncher(
            val launcher: ActivityResultLauncher<Array<String>>,
            var params: Int? = null
    )
}
