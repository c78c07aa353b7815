/*
 * Vetoes a preference change unless the new value is null or its string form is a URL that URLUtil
 * accepts.
 */
package com.dratetro.app.android.dratetro.base.persistence

import android.webkit.URLUtil

class AppStateApiUriListener : Preferences.OnPreferenceChangingListener {
	override fun onPreferenceChanging(
		preferences: Preferences,
		oldValue: Any?,
		newValue: Any?
	): Boolean {
		return newValue == null || URLUtil.isValidUrl(newValue.toString())
	}
}
