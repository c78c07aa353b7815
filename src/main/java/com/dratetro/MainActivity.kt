/*
 * Hosts the React Native app and wires its Android-side services. onCreate installs the splash
 * screen and replaces the activity-lifecycle controller shared with DratetroManager. It then
 * creates the live-location channel and gives ShareProvider builders for the group summary and
 * per-share notifications. Finally it registers a push-notification intent handler, which
 * onDestroy removes again. A tap on either notification reopens this activity with a dedicated
 * action, which onNewIntent stores and onResume forwards once to JavaScript.
 */
package com.dratetro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.base.data.Event
import com.dieam.reactnativepushnotification.modules.RNPushNotification
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import kotlin.time.ExperimentalTime

import kotlinx.datetime.Clock

import net.mischneider.MSREventBridgeModule

@ExperimentalTime
class MainActivity : ReactActivity() {
  override fun createReactActivityDelegate(): ReactActivityDelegate? {
    return DefaultReactActivityDelegate(
        this,
        mainComponentName,
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.fabricEnabled,
        // If you opted-in for the New Architecture, we enable Concurrent React (i.e. React 18).
        DefaultNewArchitectureEntryPoint.concurrentReactEnabled)
  }

  /**
   * Must equal the component name registered on the JavaScript side, since the delegate loads that
   * component.
   */
  override fun getMainComponentName(): String = "dratetro"

  /**
   * Kept so onDestroy removes the exact handler instance this activity added to the shared list.
   */
  private var intentHandler: RNPushNotification.RNIntentHandler? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // The AndroidX splash screen has to be installed before super.onCreate.
    installSplashScreen()

    // Initialize DratetroManager and DratetroLifecycleController
    val manager = DratetroManager.getInstance()
    // Registering before super.onCreate lets the controller's callbacks also see this activity's
    // own creation.
    // A re-created MainActivity gets its own controller (the one of an earlier, destroyed Activity holds that Activity).
    RNDratetroLifecycleController.instance?.let(application::unregisterActivityLifecycleCallbacks)
    RNDratetroLifecycleController.instance = null
    val controller = RNDratetroLifecycleController.getInstance(this)
    this.application.registerActivityLifecycleCallbacks(controller)
    // The manager gets the same controller that now receives the application's activity callbacks.
    manager.setLifecycleController(controller)

    // Passing null drops any saved instance state, so the framework restores nothing on
    // re-creation.
    super.onCreate(null)

    // Notification channels exist only from API 26. Creating an existing channel again leaves its
    // user-visible settings unchanged.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel("dratetroLiveLocationSharing", "Live Location Sharing", NotificationManager.IMPORTANCE_DEFAULT).apply {
        setSound(null, null);
        setShowBadge(true)
      }
      val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
      notificationManager?.createNotificationChannel(channel)
    }

    // The summary groups all share notifications; with GROUP_ALERT_SUMMARY only it may alert. Both
    // builders use request code 0 and an identical intent, so their taps resolve to one shared
    // PendingIntent.
    ShareProvider.getInstance(this).setGroupNotification {
      NotificationCompat.Builder(this@MainActivity, "dratetroLiveLocationSharing")
        .setGroup("dratetro live location sharing")
        .setGroupSummary(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        .setOngoing(true)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setColorized(false)
        .setColor(getColor(R.color.black))
        .setSmallIcon(R.drawable.ic_sharing_notification)
        .setContentTitle(getString(R.string.location_sharing_caption))
        .setContentText(getString(R.string.location_sharing_message))
        .setContentIntent(PendingIntent
          .getActivity(this@MainActivity, 0, Intent(Event.Key.LOCATION_SHARING_NOTIFICATION_TAPPED.key, Uri.EMPTY, this@MainActivity, this::class.java), PendingIntent.FLAG_IMMUTABLE)
        )
        .build()
    }
    // Builds one notification per share. The lambda argument may be null or lack validTill, and
    // then no timeout or countdown is set.
    ShareProvider.getInstance(this).setShareNotification {
      NotificationCompat.Builder(this@MainActivity, "dratetroLiveLocationSharing")
        .setGroup("dratetro live location sharing")
        .setOngoing(true)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        .setColorized(false)
        .setColor(getColor(R.color.blue))
        .setSmallIcon(R.drawable.ic_sharing_notification)
        .setContentTitle(getString(R.string.location_sharing_caption))
        .setContentText(getString(R.string.location_sharing_message))
        .also { builder ->
          it?.validTill?.let { instant ->
            builder.setTimeoutAfter((instant - Clock.System.now()).inWholeMilliseconds)
            // The countdown chronometer runs toward validTill, the same instant at which
            // setTimeoutAfter removes the notification. For a share valid 30 more minutes the
            // timeout is 1,800,000 ms.
            builder.setShowWhen(true)
            builder.setUsesChronometer(true)
            builder.setChronometerCountDown(true)
            builder.setWhen(instant.toEpochMilliseconds())
          }
        }
        .setContentIntent(PendingIntent
          .getActivity(this@MainActivity, 0, Intent(Event.Key.LOCATION_SHARING_NOTIFICATION_TAPPED.key, Uri.EMPTY, this@MainActivity, this::class.java), PendingIntent.FLAG_IMMUTABLE)
        )
        .build()
    }
    /**
     * Passes the "rootTag" and "tag" extras on as notification data
     * for intents flagged with "forwardToJs".
     */
    val workaround = object : RNPushNotification.RNIntentHandler {
      // Returns null for intents without forwardToJs. Otherwise the two extras are nested under
      // "data", and an absent extra is stored as null.
      override fun getBundleFromIntent(intent: Intent): Bundle? {
        if(intent.getBooleanExtra("forwardToJs", false)) {
          return Bundle().apply {
            putBundle("data", Bundle().apply {
              putString("rootTag", intent.getStringExtra("rootTag"))
              putString("tag", intent.getStringExtra("tag"))
            })
          }
        }
        return null
      }

      // New intents need no handling here; the activity's onNewIntent stores them.
      override fun onNewIntent(intent: Intent?) {}
    }
    // IntentHandlers is static, so each activity adds its handler here and removes it in
    // onDestroy, which keeps a destroyed activity out of the list.
    RNPushNotification.IntentHandlers.add(workaround)
    intentHandler = workaround
  }

  override fun onDestroy() {
    intentHandler?.let { RNPushNotification.IntentHandlers.remove(it) }
    intentHandler = null
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    // onResume follows, so storing the intent here lets it see the tapped notification's action
    // even when the activity was already running.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // The action is cleared once emitted, so later resumes with the same intent do not emit it again.
    this.intent.action.also { action ->
      if (action == Event.Key.LOCATION_SHARING_NOTIFICATION_TAPPED.key) {
        // The action string doubles as the event name sent through the bridge, with no payload.
        MSREventBridgeModule.emitEventContext(this, action, null)
        this.intent.action = null
      }
    }
  }
}
