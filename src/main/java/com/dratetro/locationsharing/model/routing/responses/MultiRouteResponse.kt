/*
 * Turns a deserialized multi-segment route into linked route nodes. For each segment, toRouteNodes
 * first builds plain RouteNode objects with toRouteNode, then makes a second pass that links
 * neighbours, evaluates landmarks and infers floor transitions. That pass comes second because
 * each of those steps needs the neighbouring nodes. The segments are then passed to
 * RouterUtils.finalizeMultiRoute.
 */
package com.dratetro.locationsharing.model.routing.responses

import com.dratetro.base.data.Coordinate
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.ITag
import com.dratetro.base.routing.Landmark
import com.dratetro.base.routing.RouteNode
import com.dratetro.base.routing.Tag
import com.dratetro.base.util.LatLongUtils
import com.dratetro.routing.RouterUtils
import kotlinx.serialization.Serializable
import java.lang.Math.rint

@Serializable
data class MultiRouteResponse(
    val route: List<Array<InternalRouteNode>>,
    val usedNonFlavorCompliantComponents: Boolean? = false
) {
    companion object {
        object TransitionTypes {
            val STEPS = "steps"
            val ELEVATOR = "elevator"
            val ESCALATOR = "escalator"
            val HILL = "hill"
        }
    }

    /**
     * Gives null unless the landmark, its POI and the POI type are all present; otherwise the POI
     * becomes a Tag and Landmark.evaluate judges it against the node's neighbours.
     */
    private fun evaluateLandmark(
        landmark: ILandmark?,
        routeNode: IRouteNode,
        nextNode: IRouteNode?,
        prevNode: IRouteNode?
    ): com.dratetro.base.routing.Landmark? {
        val poi = landmark?.poi
        val type = poi?.type
        if (type != null && poi != null) {
            val tag = toTag(poi)
            return Landmark(type).evaluate(routeNode, prevNode, nextNode, tag)
        }
        return null
    }

    /**
     * Only fills in a missing type, and only where the next node is on another floor; an explicit
     * type from the response is kept.
     */
    private fun assignTransitionType(routeNode: IRouteNode, nextNode: IRouteNode?) {
        if (routeNode.transitionType == null && nextNode != null && routeNode.floor != nextNode.floor) {
            val distance = LatLongUtils.distance(
                routeNode.longitude,
                routeNode.latitude,
                nextNode.longitude,
                nextNode.latitude
            )

            // A floor change at (almost) the same position is taken as an elevator, otherwise as steps
            if (distance < 0.00001) {
                routeNode.transitionType = TransitionTypes.ELEVATOR
            } else
                routeNode.transitionType = TransitionTypes.STEPS
        }
    }

    fun toRouteNodes(): List<List<IRouteNode>?> {
        val routes = mutableListOf<MutableList<IRouteNode>>()

        route.forEach { internalRouteNodes ->
            var prevNode: IRouteNode? = null
            var nextNode: IRouteNode? = null

            // All nodes of the segment are built before linking, so nodes[index + 1] already
            // exists when a node's successor is set.
            val nodes = internalRouteNodes.mapIndexed { index, internalRouteNode ->
                toRouteNode(index, internalRouteNodes.size, internalRouteNode)
            }.toMutableList()

            nodes.forEachIndexed { index, routeNode ->
                nextNode = if (index < internalRouteNodes.size - 1) {
                    nodes[index + 1]
                } else
                    null

                prevNode = if (index > 0) {
                    nodes[index - 1]
                } else
                    null

                routeNode.next_node = nextNode
                routeNode.prev_node = prevNode

                // The landmark is read from the internal node because toRouteNode always creates
                // the RouteNode with a null landmark.
                val landmark = evaluateLandmark(internalRouteNodes[index].landmark, routeNode, nextNode, prevNode)

                routeNode.landmark = landmark

                assignTransitionType(routeNode, nextNode)
            }
            routes.add(nodes)
        }

        return RouterUtils.finalizeMultiRoute(routes)
    }

    private fun toRouteNode(
        index: Int,
        routeNodesSize: Int,
        internalRouteNode: InternalRouteNode
    ): IRouteNode {
        val nodeId = internalRouteNode.node_id
        val coordinate = Coordinate(internalRouteNode.lat, internalRouteNode.lon)
        val floor = internalRouteNode.floor
        val transitionType = internalRouteNode.transitionType
        val landmarkPoiId = internalRouteNode.landmark?.poi?.id
        // The last node of every segment is marked as an intermediate destination, so each segment
        // end counts as one.
        val isLastNode = index == routeNodesSize - 1
        // rint rounds halves to even: 2.5 becomes 2.0 and 3.5 becomes 4.0.
        val distance = rint(internalRouteNode.distance)
        // A missing angle defaults to 0.0.
        val angle = internalRouteNode.angle ?: 0.0
        return RouteNode(
            id = nodeId,
            prev_node = null,
            next_node = null,
            edge_id = null,
            coordinates = coordinate,
            floor = floor,
            transitionType = transitionType,
            intermediateDestination = isLastNode,
            distance = distance,
            angle = angle,
            landmark = null
        )
    }

    /**
     * The tag carries the POI's display name and its coordinates.
     */
    private fun toTag(poi: IPoi): ITag = poi.run { Tag(displayname, attributes.lat, attributes.lon) }
}
