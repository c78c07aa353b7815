/*
 * Predicate that is true only for a non-null Preferences whose key, read with the listener's
 * context, matches the derived key comparison.
 */
package com.dratetro.app.android.dratetro.base.persistence

import at.favre.lib.armadillo.OnSecurePreferenceChangeListener

internal class DerivedKeyMatcher(private val comparison: OnSecurePreferenceChangeListener.DerivedKeyComparison,
								 private val listener: Preferences.PreferencesChangeListener
): (Preferences?) -> Boolean {
	override fun invoke(value: Preferences?): Boolean =
		(value != null) && comparison.isDerivedKeyEqualTo(value.getKey(listener.context))
}
