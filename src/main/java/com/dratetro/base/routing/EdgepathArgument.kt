/*
 * Bundles nullable ids, coordinates, floor, type and transition radius for one edge-path entry.
 */
package com.dratetro.base.routing

data class EdgepathArgument(
    val node_id: Int?,
    val edge_id: Int?,
    val prevnode_id: Int?,
    val nextode_id: Int?,
    val lat: Double?,
    val lon: Double?,
    val floor: Int?,
    val type: String?,
    val transitionRadius: Double?,
)
