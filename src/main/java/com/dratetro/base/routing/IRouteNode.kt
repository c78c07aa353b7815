/*
 * Describes one node of a computed route: links to the nodes before and after it, its position,
 * the landmark attached to it and transition details, with latitude and longitude read straight
 * from coordinates.
 */
package com.dratetro.base.routing

import com.dratetro.base.data.Coordinates

interface IRouteNode {
    var prev_node: IRouteNode?
    var next_node: IRouteNode?
    var coordinates: Coordinates
    var edge_id: Int?
    val id: Int
    /**
     * Set by Landmarks after evaluation; null when no POI applies or the route was aborted.
     */
    var landmark: Landmark?
    var floor: Int?
    var angle: Double
    var distance: Double
    var intermediateDestination: Boolean
    var notFlavorConform: Boolean
    var isVirtual: Boolean
    var visibleForBLE: Boolean
    var tag: String?
    var transitionType: String?
    var transitionRadius: Double

    val latitude
        get() = coordinates.latitude

    val longitude
        get() = coordinates.longitude

    /**
     * These flags duplicate what transitionType holds.
     */
    @Deprecated(message = "Use transitionType directly")
    var isStairs: Boolean

    @Deprecated(message = "Use transitionType directly")
    var isElevator: Boolean

    @Deprecated(message = "Use transitionType directly")
    var isEscalator: Boolean

    @Deprecated(message = "Use transitionType directly")
    var isHill: Boolean
}
