package com.dratetro.app.android.dratetro.base.data

/**
 * Wraps an optional string value that can be compared with a string.
 */
data class Stroolean(
        val value: String? = null
) : Comparable<String?> {

    // A null on either side compares as greater, unless both are null.
    override fun compareTo(other: String?) =
            when (value) {
                null -> if (other == null) {
                    0
                } else 1
                else -> if (other == null) {
                    -1
                } else {
                    // Both present: ordinary String order by UTF-16 code unit, so "B" sorts before
                    // "a".
                    value.compareTo(other)
                }
            }
}
