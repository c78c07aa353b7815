/*
 * Single-method callback that receives a ConTag, which may be null.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.ConTag

fun interface OnTagResolved {
    fun onTagResolved(tag: ConTag?)
}
