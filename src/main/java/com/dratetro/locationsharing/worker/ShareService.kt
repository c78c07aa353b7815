/*
 * Runs ready jobs from ClientConfiguration.jobs on a scheduled thread pool and shows one
 * notification per unexpired SharedShare, keyed by its alias. Callers go through the companion
 * helpers, whose intents name an Actions value. START schedules work, UPSTATE sets the auto-stop
 * flag, STOP ends every share and shuts down, and CHECK_NOTIFICATIONS clears stale notifications.
 * Each periodic run leaves foreground state once no unexpired share remains, and shuts down when
 * auto-stopping or when no jobs are left.
 */
package com.dratetro.locationsharing.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.sharing.SharedShare

import io.fluidsonic.time.toLocalTime

import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone

class ShareService : Service() {
    /**
     * aliases holds every tag posted so far, so stale ones can be found later. Posting and
     * cancelling synchronize on this object, since both the executor thread and onStartCommand
     * call them.
     */
    private object Notifications {
        private val aliases = mutableSetOf<String?>()

        /**
         * Fallback notification: ongoing, alerting only once, showing the current local time as
         * the last update, with a Stop action.
         */
        private fun buildNotification(context: Context): Notification {
            val notbuilder =
                NotificationCompat.Builder(context, "dratetroLiveLocationSharing_Notifications").let {
                    it.setContentTitle("You are sharing your location via Sharely")
                        .setContentText(
                            "Last updated " +
                                    Clock.System.now()
                                        .toLocalTime(TimeZone.currentSystemDefault())
                        )
                }

            return notbuilder.setOngoing(true)
                .setColorized(true)
                .setColor(Color.parseColor("#CCCCCC"))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(androidx.core.R.drawable.notification_bg)
                .addAction(buildStopAction(context))
                .build()
        }

        /**
         * Request code 1 and an explicit STOP intent route the tap back to onStartCommand.
         * FLAG_IMMUTABLE meets the mutability flag that newer Android versions require.
         */
        private fun buildStopAction(context: Context): NotificationCompat.Action {
            val pStopIntent = PendingIntent.getService(
                context, 1,
                Intent(
                    Actions.STOP.name,
                    Uri.EMPTY,
                    context,
                    ShareService::class.java
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return NotificationCompat.Action(
                androidx.core.R.drawable.notification_bg,
                "Stop",
                pStopIntent
            )
        }

        /**
         * When the platform factory is missing or yields null, the channel is created and the
         * built-in notification is used. getShareNotification does the same, passing the share.
         */
        fun getForegroundNotification(context: Context): Notification {
            val notification =
                LocationSharing.configuration.platform?.generalNotification?.invoke() ?: run {
                    createChannel(
                        context
                    )
                    buildNotification(
                        context
                    )
                }

            return notification
        }

        fun getShareNotification(context: Context, executedShare: SharedShare?): Notification {
            val notification =
                LocationSharing.configuration.platform?.notification?.invoke(executedShare) ?: run {
                    createChannel(
                        context
                    )
                    buildNotification(
                        context
                    )
                }

            return notification
        }

        /**
         * Channels exist only from API 26. Recreating a channel with the same id does not
         * duplicate it, so this runs before each fallback notification.
         */
        fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "dratetroLiveLocationSharing_Notifications",
                    "Live location sharing",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    setSound(null, null)
                    setShowBadge(true)
                }
                val notificationManager =
                    ContextCompat.getSystemService(context, NotificationManager::class.java)
                notificationManager?.createNotificationChannel(notificationChannel)
            }
        }

        /**
         * Cancels notifications whose alias no SharedShare in the jobs still has. With aliases {a,
         * b} and only share a listed, tag b with id 2 is cancelled and forgotten.
         */
        @Synchronized
        fun cancelStaleNotifications(context: Context) {
            val toCancel = aliases.filter { alias ->
                ClientConfiguration.jobs.filterIsInstance<SharedShare>().none { it.alias == alias }
            }

            toCancel.forEach { staleAlias ->
                val manager =
                    ContextCompat.getSystemService(context, NotificationManager::class.java)
                manager!!.cancel(staleAlias, 2)
                aliases.remove(staleAlias)
            }
        }

        /**
         * The tag is the alias and the id is fixed at 2, so re-notifying a share replaces its
         * notification while other aliases keep their own.
         */
        @Synchronized
        fun notifyShare(context: Context, executedShare: SharedShare) {
            getShareNotification(context, executedShare).let { notification ->
                aliases.add(executedShare.alias)
                val manager = ContextCompat.getSystemService(context, NotificationManager::class.java)
                manager!!.notify(
                    executedShare.alias,
                    2,
                    notification
                )
            }
        }
    }

    enum class Actions {
        START, UPSTATE, STOP, CHECK_NOTIFICATIONS;

        companion object {
            /**
             * Matches the action case-insensitively. An unknown or null action yields null, which
             * onStartCommand ignores.
             */
            fun get(action: String?): Actions? = entries.find {
                it.name == action?.uppercase(
                    Locale.ENGLISH
                )
            }
        }
    }

    enum class Modes {
        FOREGROUND, BACKGROUND;
    }

    /**
     * Set together by startWork; a live future means the command is still scheduled.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var future: Future<*>? = null
    /**
     * Set by UPSTATE. When true, the service shuts down as soon as no unexpired share remains,
     * even if other jobs are still listed.
     */
    private var autoStopping: Boolean = false
    private var mode: Modes = Modes.BACKGROUND

    // Periodic work: runs ready jobs and keeps the share notifications up to date
    private val command: () -> Unit = {
        val executedShare = ClientConfiguration.jobs.filter {
            it.ready()
        }

        executedShare.forEach {
            it.execute()
        }

        ClientConfiguration.jobs.filterIsInstance<SharedShare>().filter {
            // No validTill means the share never expires. An expired share is no longer
            // re-notified, but cancelStaleNotifications removes its notification only once it
            // leaves the jobs.
            val expiredAt = it.validTill ?: Instant.DISTANT_FUTURE

            Clock.System.now() < expiredAt
        }.let { sharedShares ->
            if (sharedShares.isNotEmpty()) {
                // Stale tags are cancelled first, then each live share is re-posted, which
                // refreshes the fallback's time.
                Notifications.cancelStaleNotifications(this)
                sharedShares.forEach {
                    Notifications.notifyShare(this, it)
                }
            } else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                Notifications.cancelStaleNotifications(this)

                // Without auto-stop the schedule continues while non-share jobs remain, so those
                // jobs still get executed.
                if (autoStopping || ClientConfiguration.jobs.isEmpty()) {
                    shutdownExecutor()
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Foreground promotion with id 1 repeats on every START in FOREGROUND mode, even if work is
     * already scheduled. From API 29 it declares the location service type.
     */
    private fun startWork() {
        if (mode == Modes.FOREGROUND) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    1,
                    Notifications.getForegroundNotification(
                        this
                    ),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(
                    1, Notifications.getForegroundNotification(this)
                )
            }
        }

        // A future that is neither cancelled nor done is still scheduled, so a repeated START adds
        // no second executor.
        if (future?.isCancelled?.not() == true && future?.isDone?.not() == true) {
            return
        }
        // The command runs at once, then jobWorkerClock seconds after each run ends. For example,
        // a clock of 5 with runs lasting 2 s starts runs at 0, 7 and 14 s.
        val executor = ScheduledThreadPoolExecutor(ClientConfiguration.androidMaximumParallelListener).also { executor = it }
        executor.scheduleWithFixedDelay(command, 0, ClientConfiguration.jobWorkerClock.toLong(), TimeUnit.SECONDS).also { future = it }
    }

    /**
     * Called by the command, by STOP and by onDestroy. cancel(true) interrupts a run in progress,
     * then stopSelf asks Android to destroy the service.
     */
    private fun shutdownExecutor() {
        future?.cancel(true)
        executor?.remove(command)
        executor?.shutdown()

        stopSelf()
    }

    override fun onDestroy() {
        shutdownExecutor()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // MODE, which only start() sets, is applied before the action is handled.
        intent?.getSerializableExtra("MODE")?.let {
            mode = it as Modes
        }

        val execAction = Actions.get(intent?.action)
        when (execAction) {
            Actions.START -> {
                startWork()
            }

            Actions.UPSTATE -> {
                autoStopping = intent?.getBooleanExtra("AUTO_STOPPING", autoStopping) ?: autoStopping
            }

            Actions.STOP -> {
                // The user's Stop ends the live shares (unshared on the server, out of the jobs).
                ClientConfiguration.jobs.filterIsInstance<SharedShare>().forEach { LocationSharing.instance.endSharing(it) }
                shutdownExecutor()
            }

            Actions.CHECK_NOTIFICATIONS -> {
                Notifications.cancelStaleNotifications(this)
            }

            null -> {}
        }

        // If the process is killed, Android restarts the service and redelivers the last intent,
        // replaying its action and mode.
        return START_REDELIVER_INTENT
    }

    companion object {
        fun checkNotifications(context: Context): ComponentName? {
            return context.startService(
                Intent(
                    Actions.CHECK_NOTIFICATIONS.name,
                    Uri.EMPTY,
                    context,
                    ShareService::class.java
                )
            )
        }

        fun start(context: Context, mode: Modes = Modes.FOREGROUND): ComponentName? {
            return context.startService(
                Intent(
                    Actions.START.name,
                    Uri.EMPTY,
                    context,
                    ShareService::class.java
                ).putExtra("MODE", mode)
            )
        }

        /**
         * stopService destroys the service without passing this intent to onStartCommand, so the
         * STOP branch does not run here; onDestroy shuts the executor down instead.
         */
        fun stop(context: Context): Boolean {
            return context.stopService(
                Intent(
                    Actions.STOP.name,
                    Uri.EMPTY,
                    context,
                    ShareService::class.java
                )
            )
        }

        /**
         * Only changes autoStopping through UPSTATE; it does not start work.
         */
        fun update(context: Context, stopAutomatically: Boolean): ComponentName? {
            return context.startService(
                Intent(
                    Actions.UPSTATE.name,
                    Uri.EMPTY,
                    context,
                    ShareService::class.java
                ).putExtra("AUTO_STOPPING", stopAutomatically)
            )
        }
    }
}
