/*
 * Joins consecutive route legs by writing the turn angle at each junction.
 */
package com.dratetro.routing

import com.dratetro.base.routing.IRouteNode
import com.dratetro.utils.Maths

class RouterUtils {
    companion object {
        /**
         * For each neighbouring pair of non-empty legs, compares the heading into the first leg's
         * last node with the heading from that node to the next leg's second node, or to its first
         * node when it has only one. The difference modulo 360 is stored on both junction nodes.
         * Both azimuth calls take their points in reversed order, so the two 180-degree turns
         * cancel out. The list is changed in place and returned.
         */
        fun finalizeMultiRoute(tour: List<List<IRouteNode>?>): List<List<IRouteNode>?> {
            tour.windowed(2).forEach {
                val start = it.first()
                val end = it.last()
                if (!start.isNullOrEmpty() && !end.isNullOrEmpty()) {
                    val node1 = start.last()
                    val node2 = runCatching { start.takeLast(2).first() }.getOrDefault(start.last())
                    val node3 = end.getOrElse(1) { end.first() }
                    val angle1 =
                        GeodeticUtils.azimuth(node2.coordinates, node1.coordinates)
                    val angle2 =
                        GeodeticUtils.azimuth(node1.coordinates, node3.coordinates)
                    val angle = Maths.mod(angle2 - angle1, 360.0)
                    start.last().angle = angle
                    end.first().angle = angle
                }
            }
            return tour
        }
    }
}
