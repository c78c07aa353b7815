/*
 * Serializable holder for a location's coordinates, identifiers and floor.
 */
package com.dratetro.locationsharing.model.routing.responses

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required when decoding; parent_id, displayname and image may be
 * omitted.
 */
@Serializable
data class IAttributes(
    val lat: Double,
    val lon: Double,
    val id: String,
    val parent_id: String? = null,
    val building_id: Int,
    val group_id: Int,
    val node_id: Int,
    val floor: Int,
    val displayname: String? = null,
    val image: String? = null
)
