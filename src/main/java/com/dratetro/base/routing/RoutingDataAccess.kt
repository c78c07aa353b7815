/*
 * Declares a lookup that picks one tag best describing a route node within a given building.
 */
package com.dratetro.base.routing

interface RoutingDataAccess {
    abstract fun findBestDescribingPoi(buildingId: Int, routeNode: IRouteNode): ITag?
}
