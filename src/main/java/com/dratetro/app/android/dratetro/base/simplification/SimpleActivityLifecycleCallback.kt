/*
 * Implements Application.ActivityLifecycleCallbacks by passing each lifecycle event, with its
 * arguments unchanged, to a lambda given in the constructor. Every lambda defaults to a no-op, so
 * a caller passes only the events it needs, usually by named argument. The class is open, so a
 * subclass may override the methods instead.
 */
package com.dratetro.app.android.dratetro.base.simplification

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class SimpleActivityLifecycleCallback(
    private val activityCreatedCallback: (Activity, Bundle?) -> Unit = { _, _ -> },
    private val activityStartedCallback: (Activity) -> Unit = {},
    private val activityResumedCallback: (Activity) -> Unit = {},
    private val activityPausedCallback: (Activity) -> Unit = {},
    private val activityStoppedCallback: (Activity) -> Unit = {},
    private val activitySaveInstanceStateCallback: (Activity, Bundle) -> Unit = {_,_ ->},
    private val activityDestroyedCallback: (Activity) -> Unit = {},
) : Application.ActivityLifecycleCallbacks {

    // savedInstanceState is null when the activity is first created and holds the saved state when
    // it is re-created.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityCreatedCallback(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityDestroyedCallback(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        activityPausedCallback(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        activityResumedCallback(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        activitySaveInstanceStateCallback(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        activityStartedCallback(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        activityStoppedCallback(activity)
    }
}
