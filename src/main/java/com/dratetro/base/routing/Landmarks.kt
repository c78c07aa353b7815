/*
 * Walks a route in order, asking the data access for the best POI for each node and attaching an
 * evaluated Landmark where one is found; unless the walk aborts, the last node ends with a
 * destination landmark. Too many unlabeled turning nodes in a row clears every landmark instead.
 * Finalizing runs only after the walk, because computeDirection reads the next node's landmark.
 */
package com.dratetro.base.routing

class Landmarks(
    buildingId: Int,
    db: RoutingDataAccess,
    route: List<IRouteNode>
) {
    private val minAngle = 15.0
    private val maxUnlabeled = 3
    private val distanceLimit = 3.5

    /**
     * Expects a non-empty route, since the destination step reads route[i - 1].
     */
    init {
        val size = route.size
        var unlabeledCounter = 0
        var prevNode: IRouteNode? = null
        var nextNode: IRouteNode? = null
        var i = 0
        while (true) {
            if (i == size) {
                // the last node becomes the destination
                val label = db.findBestDescribingPoi(buildingId, route[i - 1])
                // Replaces any landmark that evaluate set on the last node.
                route[i - 1].landmark = Landmark.finish(label)
                break
            }
            val node = route[i]
            val label = db.findBestDescribingPoi(buildingId, node)
            if (label == null) {
                // check how many unlabeled points are still allowed
                if (unlabeledCounter == maxUnlabeled) {
                    abort(route)
                    break
                }

                // add to the counter of unlabeled
                if (node.angle > minAngle) {
                    unlabeledCounter++
                }
            } else {
                if (i > 0) {
                    prevNode =  route[i - 1]
                }
                if (i < size - 1) {
                    nextNode =  route[i + 1]
                }

                // add landmark to node
                val landmark = Landmark(Landmark.NONE).evaluate(node, prevNode, nextNode, label)
                node.landmark = landmark

                // check unlabeled counter
                if (landmark.hasType(Landmark.NONE)) {
                    if (unlabeledCounter == maxUnlabeled) {
                        abort(route)
                        break
                    }
                    // add to the counter of unlabeled
                    if (node.angle > minAngle) {
                        unlabeledCounter++
                    }
                } else {
                    unlabeledCounter = 0
                }
            }

            i++
        }

        // finalize
        finalizeAll(route, size)
    }

    private fun finalizeAll(route: List<IRouteNode>, i: Int) {
        for (j in 0 until i) {
            val node = route[j]
            if (node.landmark != null) {
                node.landmark?.finalize()
            }
        }
    }

    fun abort(routeNodes: List<IRouteNode>) {
        for (landmark in routeNodes) {
            landmark.landmark = null
        }
    }
}
