package com.dratetro.app.android.dratetro.base.data

data class Strouble(val value: Double? = null) : Comparable<Double?> {
    /**
     * Text that does not parse as a number becomes a missing value.
     */
    constructor(value: String?) : this(value?.toDoubleOrNull())

    // A missing value sorts before any number; two missing values are equal.
    override fun compareTo(other: Double?): Int = when {
        value == null -> if (other == null) 0 else -1
        other == null -> 1
        else -> value.compareTo(other)
    }
}
