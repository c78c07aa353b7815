package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Loads the campaigns and schedules their periodic rescheduling.
 */
class CampaignEngine private constructor(private val context: Context) {

    companion object :
        SingletonHolder<CampaignEngine, Context>(::CampaignEngine)

    /**
     * Reloads the campaigns of the given guide. Campaigns for accessibility only are kept when
     * accessibility notifications are enabled in the preferences or accessibility is enabled on
     * the device.
     */
    fun reload(guideID: Int) {
        /**
         * All proximity events are dropped first, so afterwards only the campaigns delivered below
         * stay registered. A loading error is logged, ends the stream and leaves none.
         */
        DratetroManager.getInstance().internalProximityController.unregisterAllProximityEvents()

        CampaignProvider.getInstance(context).getProvider(guideID = guideID)
            .filter { (_, _, _, _, _, _, configuration) ->
                if (configuration.accessibleOnly) {
                    // The preference is read first and must not be null. The system state is
                    // queried only when the preference is false.
                    Preferences.ACCESSIBILITY_NOTIFICATIONS.getBoolean(context)!! || (context.getSystemService(
                        Context.ACCESSIBILITY_SERVICE
                    ) as AccessibilityManager).isEnabled
                } else true
            }
            .doOnError { Timber.e(it, "Loading campaigns failed") }
            .onErrorResumeNext(Observable.empty())
            .safeSubscribe(LocationCampaignRegister())
    }

    /**
     * Loads the campaigns of the current building and schedules their periodic rescheduling.
     */
    fun start() {
        // Campaigns whose beacon or area the user enters are shown as notifications
        DratetroManager.getInstance().setProximityCallback(CampaignProximityNotifier(context))
        // Scheduling happens even without a current building. KEEP leaves an existing schedule
        // untouched on repeated calls, and the 300000 ms flex places each run in the last 5
        // minutes of every 50-minute period.
        DratetroManager.getInstance().currentTag?.buildingID?.let { buildingID ->
            reload(buildingID.toLong().toInt())
        }

        // Reschedule the reoccurring actions of the campaigns every 50 minutes.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "Reschedule campaigns", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(
                RepeatingCampaignEngine.RescheduleWorker::class.java,
                50L, TimeUnit.MINUTES,
                300000L, TimeUnit.MILLISECONDS
            ).addTag("Reschedule campaigns")
                .build()
        )
    }
}
