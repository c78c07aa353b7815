/*
 * Serializable pair of an optional landmark string and IPoi, both defaulting to null.
 */
package com.dratetro.locationsharing.model.routing.responses

import kotlinx.serialization.Serializable

@Serializable
data class ILandmark(
    val landmark: String? = null,
    val poi: IPoi? = null
)
