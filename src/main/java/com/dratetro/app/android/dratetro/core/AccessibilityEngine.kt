package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import timber.log.Timber

/**
 * Both the system accessibility state and the app preference lead to the same reload of the
 * current building's campaigns.
 */
class AccessibilityEngine private constructor(private val context: Context) :
    AccessibilityManager.AccessibilityStateChangeListener, Preferences.OnPreferenceChangeListener {

    companion object :
        SingletonHolder<AccessibilityEngine, Context>(::AccessibilityEngine)

    /**
     * Reload the campaigns of the current building, so that they match the current accessibility
     * state of this device.
     */
    private fun reloadCampaigns() {
        /**
         * Without a current tag or building ID the change is ignored.
         */
        DratetroManager.getInstance().currentTag?.buildingID?.let { buildingID ->
            CampaignEngine.getInstance(context).reload(buildingID.toLong().toInt())
        }
    }

    /**
     * General system accessibility state has been changed, so the campaigns are reloaded.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        Timber.i("Global accessibility state changed to '%b'", enabled)
        reloadCampaigns()
    }

    /**
     * The accessibility notifications preference of the application has been changed, so the
     * campaigns are reloaded as in [onAccessibilityStateChanged].
     */
    override fun onPreferenceChanged(preferences: Preferences) {
        // Logging is skipped when the preference has no value, but the reload still happens.
        preferences.getValue(context)?.let {
            Timber.i("Application '%s' preference changed to %s", preferences.name, it)
        }
        reloadCampaigns()
    }

    /**
     * Start to monitor accessibility state changes.
     */
    fun start() {
        Timber.i("Monitoring accessibility state changes")
        // If the system service is unavailable, only preference changes are observed.
        ContextCompat.getSystemService(context, AccessibilityManager::class.java)
            ?.addAccessibilityStateChangeListener(this)
        Preferences.ACCESSIBILITY_NOTIFICATIONS.addChangeListener(context, this)
    }

    /**
     * Stop to monitor accessibility state changes.
     */
    fun stop() {
        // Removes this same instance, so the listeners registered in start are detached.
        ContextCompat.getSystemService(context, AccessibilityManager::class.java)
            ?.removeAccessibilityStateChangeListener(this)
        Preferences.ACCESSIBILITY_NOTIFICATIONS.removeChangeListener(context, this)
        Timber.i("No monitoring of accessibility state changes any longer")
    }
}
