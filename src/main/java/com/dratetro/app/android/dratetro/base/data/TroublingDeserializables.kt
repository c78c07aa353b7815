/*
 * Null-tolerant checks on a Stroolean's value, where a null value counts as blank.
 */
package com.dratetro.app.android.dratetro.base.data

import kotlin.text.isBlank

fun Stroolean?.isNullBlankOrFalse() =
    isNullOrBlank() || this?.value == "false"

fun Stroolean?.isNullOrBlank() = this?.value?.isBlank() ?: true
