/*
 * Two small checks: whether a database text value counts as absent, and whether the caller runs on
 * the main thread.
 */
package com.dratetro.app.android.dratetro.core.helper

import android.os.Looper
import android.text.TextUtils
import kotlin.jvm.JvmStatic

object AndroidUtils {
	@JvmStatic
	fun isSqlNull(text: String?): Boolean = TextUtils.isEmpty(text) || "null".equals(text, ignoreCase = true)

	fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
