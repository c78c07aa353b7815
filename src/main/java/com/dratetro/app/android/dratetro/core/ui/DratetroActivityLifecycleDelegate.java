/*
 * Abstract base joining the activity event interface with application lifecycle callbacks.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.app.Application;

public abstract class DratetroActivityLifecycleDelegate implements IDratetroActivity,
        Application.ActivityLifecycleCallbacks {
}
