/*
 * Function object that builds a PreferencesChangeListener for a given Context wherever a factory
 * lambda is expected.
 */
package com.dratetro.app.android.dratetro.base.persistence

import android.content.Context

internal object PreferencesChangeListenerFactory : (Context) -> Preferences.PreferencesChangeListener {
	override fun invoke(p1: Context): Preferences.PreferencesChangeListener =
		Preferences.PreferencesChangeListener(p1)
}
