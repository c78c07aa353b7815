/*
 * Graph and tag lookups that Route relies on to resolve tags, build the edge graph and expand
 * edges into nodes.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Locations
import com.dratetro.base.routing.EdgepathArgument
import com.dratetro.base.routing.Graph
import com.dratetro.base.routing.RouteNode
import com.dratetro.base.routing.RoutingDataAccess

interface RoutingGraphProvider: RoutingDataAccess {

	fun getDestinations(tourID: Int): List<String>

	fun getEdgeConnectionsByBuilding(
		guideID: Int,
		edge1: Int?,
		edge2: Int?,
		flavorId: Int
	): Graph

	@Deprecated(message = "NodeIDs are not unique")
	fun getLatLongFromNode(nodeId: Int): Coordinates

	fun getNode(tag:String): RouteNode?

	fun getEdgeIdFromRoute(node: Int, guideID: Int): List<Int>?

	/**
	 * Returns the edgepath arguments within the given [guideID].
	 */
	fun getEdgepathArguments(step: Int?, guideID: Int):List<EdgepathArgument>

	/**
	 * Route treats a null floor as floor 0.
	 */
	fun getFloorFromTag(tag:String?): Int?

	fun getNodeFromLocation(location: Locations, guideID: Int): List<String?>

	/**
	 * Route resolves every start and end tag to a node id through this call.
	 */
	fun getNodeIdFromNodes(tag:String?, guideID: Int): Int

	/**
	 * Route.snapRouteEnds inserts a node at the result when its latitude or longitude differs from
	 * the given location.
	 */
	fun optimizedLocationWithNodeId(nodeID: Int, guideID: Int, location:Coordinates, distance:Double): DistancedLocation
}
