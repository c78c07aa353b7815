package com.dratetro.app.android.dratetro.base.simplification

/**
 * Simple and lightweight grouping class
 */
data class Datable<out T>(val value: T, val dated: Boolean)
