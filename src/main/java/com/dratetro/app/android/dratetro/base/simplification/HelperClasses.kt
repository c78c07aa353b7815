package com.dratetro.app.android.dratetro.base.simplification

/**
 * function equivalent to [Datable] constructor
 *
 * @receiver is the actual value to be wrapped
 * @param dated whether it is outdated
 * @return a wrapper that contains both the actual value, boolean flag accessible as specified properties
 */
infix fun <A> A.isOutdated(dated: Boolean) = Datable(this, dated)
