/*
 * Serializable record whose pintag and alias strings are both required and non-null.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class ShareLocationResponse(
    val pintag: String,
    val alias: String
)
