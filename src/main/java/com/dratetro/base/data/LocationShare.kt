/*
 * Pairs a guide location with optional share metadata and account; the metadata color defaults to
 * null.
 */
package com.dratetro.base.data

data class LocationShare constructor(
    val share: Metadata?,
    val account: Account?,
    val location: GuideLocation
) {
    data class Metadata(
        val alias: String,
        val remaining: Int?,
        val updated: String?,
            val color: String? = null
    )
}
