/*
 * Starts the beacon notification service from the user's last known position, both when the system
 * delivers a broadcast and on a periodic WorkManager job. BootedReceiver starts the service on any
 * broadcast it receives, and on boot it also schedules NotificationWorkerTest every 15 minutes as
 * unique work. The worker repeats the same check each run: it gets the position from
 * LocationProvider and, if one exists, starts BeaconProvider with a MainApplication.GuideNotifier.
 * The companion separately posts a simple notification on a fixed channel, creating that channel
 * first.
 */
package com.dratetro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.app.android.dratetro.core.BeaconProvider
import com.dratetro.app.android.dratetro.core.LocationProvider

import java.util.concurrent.TimeUnit

import kotlin.time.ExperimentalTime

@ExperimentalTime()
@Keep
public class Timebaser {

    @ExperimentalTime()
    public class NotificationWorkerTest(
        context: Context, workerParams: WorkerParameters
    ) :
        Worker(context, workerParams) {
        /**
         * Keeps the context the worker was built with, for the provider lookups in doWork.
         */
        private val appContext: Context = context

        override fun doWork(): Result {
            val  locationprovider=   LocationProvider.getInstance(appContext)
            val position= locationprovider.ofUser()
            // Without a position the run does nothing, but it still returns success, so
            // WorkManager waits for the next period instead of retrying.
            if (position!=null) {
                val beaconProvider = BeaconProvider(appContext)
                beaconProvider.startNotificationService(
                    position,
                    MainApplication.GuideNotifier(appContext)
                )
            }
            return Result.success()
        }

    }


    @ExperimentalTime()
    class BootedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // This start runs for every intent delivered to the receiver. Only the scheduling
            // below is limited to ACTION_BOOT_COMPLETED.
            val locationprovider=   LocationProvider.getInstance(context)
            val position= locationprovider.ofUser()
            if (position!=null) {
                val beaconProvider = BeaconProvider(context)
                beaconProvider.startNotificationService(
                    position,
                    MainApplication.GuideNotifier(context)
                )
            }

            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {

                // Timebaser holds no state, so a fresh instance is enough to call scheduleWorker.
                val mainWorker = Timebaser()
                mainWorker.scheduleWorker(context)
            }
        }
    }



    fun scheduleWorker(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval, so the job cannot run more
        // often than this.
        val workRequest = PeriodicWorkRequestBuilder<NotificationWorkerTest>(
           15, TimeUnit.MINUTES).build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "my-unique-name", // This ensures only one instance of the work is running
                ExistingPeriodicWorkPolicy.REPLACE, // Cancel existing work if it exists
                workRequest
            )
    }

    companion object {
        private fun createNotificationChannel(context: Context) {
            // Notification channels exist only from API 26. On earlier versions the channel id
            // passed to NotificationCompat.Builder is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel.
                val descriptionText: String = "MY NOTIFICATION"

                val name = "MY NOTIFICATION"
                val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
                // The channel id must match the one given to the Builder in makeNotification.
                // Creating it again with the same id does not make a duplicate.
                val mChannel: NotificationChannel = NotificationChannel("MY NOTIFICATION", name, importance)
                mChannel.description = descriptionText


                val notificationManager: NotificationManager =
                    context.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(mChannel)


            }
        }

        /**
         * The channel is created on every call before posting. Posting again with the same id
         * replaces the earlier notification, and the content text is always the same fixed string.
         */
        fun makeNotification(context: Context,id:Int,title: String,icon:Int) {
            createNotificationChannel(context);

            var builder = NotificationCompat.Builder(context, "MY NOTIFICATION")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText("Hello World!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(id, builder.build());

        }
    }
}
