/*
 * Describes one point of interest decoded from a routing response, tying it to a building, group,
 * node and floor.
 */
package com.dratetro.locationsharing.model.routing.responses

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and only the nullable properties with defaults may
 * be missing from the input.
 */
@Serializable
data class IPoi(
    val type: Int? = null,
    val landmark: String? = null,
    val id: String,
    val parent_id: String? = null,
    val building_id: Int,
    val group_id: Int,
    val node_id: Int,
    val floor: Int,
    val displayname: String,
    val image: String? = null,
    val attributes: IAttributes,
    val naturalLanguage: Array<String>? = null,
)
