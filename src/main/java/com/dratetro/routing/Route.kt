/*
 * Computes routes through a building graph for one guide and publishes them to Navigator. Tags or
 * locations are resolved to node ids and floors through the RoutingGraphProvider. computeEdgeRoute
 * runs Dijkstra over edges, expands each edge into linked RouteNodes and walks those links to get
 * a node path. finalizeRoute then clears cycles and fills in turn angles and distances.
 * simplifyPath drops nearly straight nodes, marks floor transitions and, for location starts, adds
 * virtual start nodes through snapRouteEnds. The working fields are rebuilt on every computation,
 * and each public route method reports through OnRouteIsPrepared and overwrites
 * Navigator.waypoints and Navigator.route.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Location
import com.dratetro.base.data.Locations
import com.dratetro.base.data.Waypoint
import com.dratetro.base.persistence.Cache
import com.dratetro.base.persistence.Node
import com.dratetro.base.routing.EdgePath
import com.dratetro.base.routing.EdgepathArgument
import com.dratetro.base.routing.Graph
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.Landmarks
import com.dratetro.base.routing.RouteNode
import com.dratetro.base.routing.Tag
import com.dratetro.routing.pathfinding.Dijkstra
import com.dratetro.utils.Maths
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Thin wrapper over put, used by addFloorSegment.
 */
internal fun <K, V> MutableMap<K, V>.putEntry (key: K, value: V) {
    put(key, value)
}

class Route(
    private val graphProvider: RoutingGraphProvider,
    private val guideID: Int,
    private var flavorId: Int = -1,
    private val staticRoute: Boolean = false
) {
    /**
     * The Dijkstra edge path, which addFloorSegment stores under the start floor key;
     * computeEdgePath resets it and EdgePath receives it.
     */
    private var floorNodes: MutableMap<Int, MutableList<Node>>? = null
    private var nextEdges: MutableMap<Int, Int>? = null
    private var prevEdges: MutableMap<Int, Int>? = null
    /**
     * Counter that addFloorSegment must match before accepting a segment; reset to 0 before each
     * path build.
     */
    private var sequence: Int = 0
    /**
     * Output of computeEdgeRoute, which the public route methods read through simplifyPath.
     */
    private var routeNodes: MutableList<IRouteNode>? = mutableListOf()
    /**
     * Set when collectRouteNodes yields nothing; computeEdgeRoute then clears routeNodes and
     * resets the flag within the same call.
     */
    private var needsReset: Boolean = false
    /**
     * Becomes true when findFlavorConformIndex matches an edge with alteredWeight, and is never
     * reset for this instance.
     */
    var usedNonFlavorCompliantComponents: Boolean = false
        private set
    /**
     * Reported to callbacks as multiDestinationRouteIndex and stored as the leg index of every
     * Waypoint built here.
     */
    var id: Int = 0

    /**
     * Straight-line distance between the two tagged nodes plus 10 per floor of difference; for
     * example, nodes 40 apart on floors 0 and 2 give 40 + 20 = 60.
     */
    fun getEstimatedDistanceFromTag2Tag(startTag: String?, endTag: String?): Double {
        var distance = 0.0

        val sID: Int = nodeIdOfTag(startTag)
        val eID: Int = nodeIdOfTag(endTag)

        val startCoordinates: Coordinates = getNodeCoordinates(sID)
        val endCoordinates: Coordinates = getNodeCoordinates(eID)

        distance += distanceBetween(startCoordinates, endCoordinates)

        val floorPenalty = 10
        val floor1 = floorOfTag(startTag)
        val floor2 = floorOfTag(endTag)
        val difference = absDifference(floor1, floor2)

        distance += floorPenalty * difference

        return distance
    }

    /**
     * Routes between two tags and replaces the whole Navigator route with a single leg 0. An
     * exception inside the try, or an empty path, ends in onRouteFailed. callback may be null, in
     * which case the outcome shows only in Navigator.
     */
    @Throws(Throwable::class)
    fun getRouteFromTag2Tag(startTag: String?, endTag: String?, callback: OnRouteIsPrepared? = null) {
        if (callback != null) callback.onPreparingRoute()
        try {
            val sID: Int = nodeIdOfTag(startTag)
            val eID: Int = nodeIdOfTag(endTag)
            val sFloor = floorOfTag(startTag)
            val eFloor = floorOfTag(endTag)

            computeEdgeRoute(sID, eID, sFloor, eFloor)

            val simplifiedPath = simplifyPath(routeNodes!!, sID, null, null)

            if (simplifiedPath.isNotEmpty()) {
                // The first node takes the start tag and floor; the last takes the end tag and is
                // flagged intermediateDestination, which Navigator's intermediate-destination
                // check looks for.
                simplifiedPath[0].tag = startTag
                simplifiedPath[0].floor = sFloor

                simplifiedPath[simplifiedPath.size - 1].tag = endTag
                simplifiedPath[simplifiedPath.size - 1].intermediateDestination = true


                Navigator.waypoints = routeNodesToWaypoints(simplifiedPath)
                Navigator.route.apply { clear(); put(0, simplifiedPath.toList()) }

                if (callback != null) {
                    callback.onRouteIsPrepared(Navigator.waypoints, simplifiedPath, id)
                }
            } else {
                if (callback != null) {
                    callback.onRouteFailed(null)
                }
            }
        } catch (exception: Throwable) {
            if (callback != null) {
                callback.onRouteFailed(exception)
            }
        }
    }

    /**
     * The second element from getNodeFromLocation is used as the destination tag. This lookup runs
     * outside any try, so its exceptions reach the caller rather than the callback.
     */
    @Throws(Throwable::class)
    fun getRouteFromTag2Location(startTag: String?, location: Locations, callback: OnRouteIsPrepared) {
        val nodeFromLocation = graphProvider.getNodeFromLocation(location, guideID)
        val destination = nodeFromLocation.get(1)
        getRouteFromTag2Tag(startTag, destination, callback)
    }

    @Throws(Throwable::class)
    fun getRouteFromLocation2Location(startLocation: Locations, location: Locations, callback: OnRouteIsPrepared? = null) {
        val nodeFromLocation = graphProvider.getNodeFromLocation(location, guideID)
        val destination = nodeFromLocation.get(1)
        getRouteFromLatLong2Tag(startLocation, destination, callback)
    }

    /**
     * Unlike getRouteFromTag2Tag, this writes Navigator.route only at the active leg index and
     * keeps the other legs. Lookups before the try propagate exceptions to the caller, after
     * onPreparingRoute has already been sent.
     */
    @Throws(Throwable::class)
    fun getRouteFromLatLong2Tag(startLocation: Locations, endTag: String?, callback: OnRouteIsPrepared? = null) {
        if (callback != null) callback.onPreparingRoute()
        val location: List<String?> = graphProvider.getNodeFromLocation(startLocation, guideID)
        // Element 0 is parsed as the start node id, giving 0 when it is missing or not a number;
        // element 1 is the start tag.
        val startTag = location.get(1)
        val virtual = false

        // to node id transaction
        val startID: Int = location[0]?.toIntOrNull() ?: 0
        val eID: Int = nodeIdOfTag(endTag)

        // to floor transaction
        val startLevelID = floorOfTag(startTag)
        val sFloor = startLevelID
        val eFloor = floorOfTag(endTag)

        try {
            computeEdgeRoute(startID, eID, startLevelID, eFloor)
            val firstNode = routeNodes?.firstOrNull()
            // Passing the start location and floor makes snapRouteEnds add virtual start nodes.
            val simplifiedPath = simplifyPath(routeNodes!!, startID, startLocation, sFloor)
            if (simplifiedPath.isNotEmpty()) {
                simplifiedPath[0].tag = startTag
                simplifiedPath[0].floor = sFloor
                // The start node counts as virtual when the computed path's first node is not
                // exactly at the start location.
                simplifiedPath[0].isVirtual = (firstNode != null && GeodeticUtils.distance(
                    firstNode.coordinates,
                    startLocation
                ) > 0.0) || virtual
                simplifiedPath[simplifiedPath.size - 1].tag = endTag
                simplifiedPath[simplifiedPath.size - 1].intermediateDestination = true

                // The router adjusts angles against the following leg before the waypoints are
                // derived.
                Navigator.router?.fixAnglesBetweenSegments(
                    simplifiedPath,
                    Navigator.route[Navigator.activeRouteSegment.first + 1]
                )
                Navigator.waypoints = routeNodesToWaypoints(simplifiedPath)
                Navigator.route[Navigator.activeRouteSegment.first] = simplifiedPath.toList()
                if (callback != null) {
                    callback.onRouteIsPrepared(Navigator.waypoints, simplifiedPath, id)
                }
            } else {
                if (callback != null) {
                    callback.onRouteFailed(null)
                }
            }
        } catch (e: Throwable) {

            if (callback != null) {
                callback.onRouteFailed(e)
            }
        }
    }

    /**
     * Fills routeNodes with the node-level route, using only the first edge id of each endpoint.
     * If either endpoint has no edge, routeNodes is left empty.
     */
    private fun computeEdgeRoute(
        startID: Int,
        destinationID: Int,
        startFloor: Int,
        destinationFloor: Int
    ) {
        val sEdgeIDs = graphProvider.getEdgeIdFromRoute(startID, guideID)
        val eEdgeIDs = graphProvider.getEdgeIdFromRoute(destinationID, guideID)

        var sEdgeID: Int = 0;
        var eEdgeID: Int = 0;

        // Cleared up front, so a missing edge leaves routeNodes empty instead of holding the
        // previous route.
        this.routeNodes = mutableListOf()
        if (!sEdgeIDs.isNullOrEmpty() && !eEdgeIDs.isNullOrEmpty()) {
            sEdgeID = sEdgeIDs.get(0)
            eEdgeID = eEdgeIDs.get(0)

            this.routeNodes = mutableListOf()
            computeEdgePath(sEdgeID, eEdgeID, startFloor)
            val path = EdgePath(
                this.floorNodes, this.prevEdges ?: mutableMapOf(), this.nextEdges ?: mutableMapOf()
            )
            path.addSource(startFloor, startID)
            path.addTarget(destinationFloor, destinationID)


            this.sequence = 0
            // Expands every edge of the start-floor path into linked RouteNodes.
            val preparedList = buildRouteNodes(path.edgePath(startFloor), 0, startFloor)

            val pathStartID = path.source(startFloor)
            // Falls back to index 0 when the source node is not among the prepared nodes.
            val pathStartIndex = indexOfStartNode(preparedList, pathStartID)

            var route: MutableList<IRouteNode> = mutableListOf()

            // An exception from the walk leaves route empty, which is handled the same way as a
            // walk that did not reach the destination.
            try {
                route = collectRouteNodes(
                    preparedList,
                    path.edgePath(startFloor),
                    -1,
                    pathStartIndex,
                    destinationID
                )

            } catch (exception: Exception) {

            }

            if (route.isNullOrEmpty()) {
                markRouteBroken()
            } else {
                // Cycles are removed here, and turn angles and distances are filled in.
                this.routeNodes?.addAll(finalizeRoute(route.toMutableList(), true))
            }

            // A broken route ends with routeNodes empty.
            if (this.needsReset) {
                this.needsReset = false
                this.routeNodes?.clear();
            }
        }
    }

    private fun markRouteBroken() {
        this.needsReset = true
    }

    /**
     * Always throws an Error.
     */
    fun exportTagForIosDoNotCall(location: Location): Tag? {
        throw Error("exportTagForIosDoNotCall!")
    }

    /**
     * Accepts the segment only when sequence equals the running counter. It then stores the
     * segment's non-null nodes under levelID, when floorNodes exists, and advances the counter; a
     * repeated sequence is refused and returns false.
     */
    private fun addFloorSegment(
        segments1: List<Node?>?,
        levelID: Int,
        sequence: Int
    ): Boolean {
        val segments = segments1
        var result = false

        if (sequence == this.sequence) {
            if (segments != null) {
                if (this.floorNodes != null) {
                    this.floorNodes!!.putEntry(levelID, segments.filterNotNull().toMutableList())
                }
            }
            this.sequence++
            result = true
        }
        return result
    }

    private fun absDifference(a: Int, b: Int): Int {
        val difference = a - b
        if (difference < 0) {
            return b - a
        }
        return difference
    }

    /**
     * Walks path from the node whose id is start, or from index 0 when start is null; when no id
     * matches, the walk begins past the end and nothing is walked. A node is kept if its angle
     * passes the angleMin/angleMax test, if the skipped angle sum leaves [-15, 15], if the skipped
     * distance exceeds 300, if it sits at index 0, or if it borders a floor change or ends the
     * list. Other nodes are dropped and their distance and angle accumulate. Nodes are changed in
     * place.
     */
    private fun simplifyPath(
        pathRef: MutableList<IRouteNode>,
        start: Int?,
        cp: Coordinates?,
        floor: Int?
    ): MutableList<IRouteNode> {
        val path = pathRef.toTypedArray()
        val simplePath = ArrayList<IRouteNode>(path.size)
        var simpleFrom = 0
        var step = 0
        var distanceSum = 0.0
        var SumAngles = 0.0
        var index: Int


        if (start != null) {
            // find start index
            var index__ = 0
            for (node in pathRef) {
                val nodeID = node.id
                if (nodeID == start) {
                    break
                }
                index__ += 1
            }
            index = index__
        } else {
            // pick start from the first index of edge path
            index = 0
        }


        while (index < path.size) {

            // if a target node is on a different floor
            // we have to map the floor of preceding node by
            // copying the floor data to the target node

            try {
                // With floors 0, 1, 0 on this node and the next two, the third node is rewritten
                // to floor 1. Near the end, this lookahead runs past the array and the exception
                // is ignored.
                if (path[index].floor != path.get(index + 1).floor) {
                    if (path[index].floor == path.get(index + 2).floor) {
                        path.get(index + 2).floor = path.get(index + 1).floor
                    }
                }
            } catch (exception: IndexOutOfBoundsException) {

            }

            var isLastNodeInList = false;
            // A node bordering a floor change on either side, or the final node, is always kept.
            if (index < path.size - 1) {
                isLastNodeInList =
                    (path[index].floor != path.get(index + 1).floor || (index > 0 && path.get(
                        index - 1
                    ).floor != path[index].floor))
            } else {
                isLastNodeInList = true;
            }

            if (Maths.distanceToZero360(path[index].angle) <= this.angleMin ||
                Maths.distanceToZero360(path[index].angle) >= Maths.mod(this.angleMax - 360, 360) ||
                SumAngles > this.angleDiffMax ||
                SumAngles < this.angleDiffMin ||
                this.maxSegmentDistance < distanceSum || index == 0 || isLastNodeInList
            ) {
                // After a run of dropped nodes, the dropped angles fold into this node's angle and
                // the dropped distance goes to the previously kept node.
                if (step == 1) {
                    // Homogenisierung des Winkels von vorherigen knoten
                    path[index].angle = Maths.mod(SumAngles + path[index].angle, 360)
                    simplePath[simpleFrom - 1].distance += distanceSum
                    distanceSum = 0.0
                    SumAngles = 0.0

                    step = 0
                }
                simplePath.add(path[index])
                simpleFrom++
            } else {
                step = 1
                distanceSum += path[index].distance
                SumAngles += Maths.distanceToZero360(path[index].angle).toInt()
            }

            index++


        }

        markVisibleForBLE(simplePath)

        Landmarks(this.guideID, this.graphProvider, simplePath)

        // Adds virtual start nodes only when cp and floor are given.
        return snapRouteEnds(simplePath, cp, floor)
    }

    /**
     * Needs cpLatLong, closestFloor and at least two nodes; otherwise output returns unchanged. It
     * may first prepend a node at the provider's optimized location, carrying the first node's id
     * and tag, and then a node with id 0 at cpLatLong itself. It then rebuilds the list and
     * recomputes angles and distances without removing cycles.
     */
    private fun snapRouteEnds(
        output: MutableList<IRouteNode>,
        cpLatLong: Coordinates?,
        closestFloor: Int?
    ): MutableList<IRouteNode> {
        val maxSnapDistance = 0.1

        val originalMaxIndex = output.size
        if (cpLatLong != null && closestFloor != null) {

            if (originalMaxIndex >= 2) {
                // UV -> Node
                val distanceCPToUV = distanceBetween(output[0].coordinates, cpLatLong)

                val virtualNodeToRealNode = graphProvider.optimizedLocationWithNodeId(
                    output[0].id, guideID, cpLatLong, distanceCPToUV
                )

                // Compared by latitude and longitude only, through DistancedLocation.equals.
                if (!virtualNodeToRealNode.equals(cpLatLong)) {

                    val routeNode = RouteNode(
                        output[0].id,
                        null,
                        null,
                        null,
                        virtualNodeToRealNode.coordinates,
                        closestFloor,
                        null,
                        0.0,
                        output[0].tag,
                        false,
                        0.0,
                        0.0,
                        null,
                        true,
                        true
                    )
                    output.add(0, routeNode)
                }

                // cp -> UV
                if (output.size > 0 && GeodeticUtils.distance(output[0].coordinates, cpLatLong) > 0.0) {
                    val intermediateNode = RouteNode(
                        0,
                        null,
                        null,
                        null,
                        cpLatLong,
                        closestFloor,
                        null,
                        0.0,
                        null,
                        false,
                        0.0,
                        0.0,
                        null,
                        true,
                        true
                    )

                    output.add(0, intermediateNode)
                }

                val maxIndex = output.size - 1
                val newRoute = mutableListOf<IRouteNode>()
                var ii = 0
                var p = 0
                // maxIndex excludes the final node, which is appended after the loop.
                while (ii < maxIndex && p < maxIndex) {
                    val c = output[p]
                    var addUV = true
                    // Only the first four positions are tested. If such a node lies within
                    // maxSnapDistance of a segment that neither starts nor ends at it and ends on
                    // its floor, the node is replaced by its projection on that segment, carrying
                    // the segment start's id, and the following node is skipped.
                    if (p < 4) {
                        var index = 0
                        while (index < maxIndex) {
                            val a = output[index]
                            val b = output[index + 1]
                            val UV = GeodeticUtils.nearestPointOnSegment(
                                a.coordinates,
                                b.coordinates,
                                c.coordinates
                            )
                            val UVC = Coordinate(UV.latitude, UV.longitude)
                            if (GeodeticUtils.distance(
                                    UVC,
                                    Coordinate(c.latitude, c.longitude)
                                ) < maxSnapDistance
                            ) {

                                if (index != p - 1 && index != p && c.floor == b.floor) {
                                    val routeNodeUV = RouteNode(
                                        a.id,
                                        null,
                                        null,
                                        null,
                                        UVC,
                                        closestFloor,
                                        null,
                                        0.0,
                                        null,
                                        false,
                                        0.0,
                                        0.0,
                                        null,
                                        true,
                                        false
                                    )
                                    newRoute.add(routeNodeUV)
                                    addUV = false
                                    p += 1
                                    break
                                }
                            }
                            index += 1
                        }
                    }
                    if (addUV) {
                        newRoute.add(c)
                    }
                    ii += 1
                    p += 1
                }
                newRoute.add(output[maxIndex])
                return finalizeRoute(newRoute, false);
            }

        }
        return output;
    }

    /**
     * For each node from the second on, computes the heading from the previous node with
     * GeodeticUtils.azimuth. From the third node on, the previous node's angle becomes this
     * heading minus the one before, modulo 360 via Maths.mod; for example, headings 90 then 180
     * give the middle node 90. Every node except the last gets its rounded distance to the next
     * node, at least 1. The first and last nodes keep their angle.
     */
    private fun finalizeRoute(output: MutableList<IRouteNode>, removeCycles: Boolean): MutableList<IRouteNode> {
        if (removeCycles) {
            removeCycles(output)
        }

        var lastAngle: Int = -361
        var index = 0
        var currentAngle: Int = -361
        for (c in output) {
            val i = index + 1

                // azimuth
                if (index > 0) {
                    currentAngle = GeodeticUtils.azimuth(
                        c.coordinates,
                        output[index - 1].coordinates
                    ).roundToInt()
                    if (lastAngle != -361) {
                        output[index - 1].angle = Maths.mod(currentAngle - lastAngle, 360)
                    }
                }
                // distance
                if (index < output.size - 1) {
                    output[index].distance = max(
                        1.0,
                        round(GeodeticUtils.distance(c.coordinates, output[i].coordinates))
                    )
                }
                lastAngle = currentAngle
                index++

        }
        return output
    }

    /**
     * Recursively turns path[sequence] and every later edge into RouteNodes built from the
     * provider's edgepath arguments. Each node takes its own floor or, when that is null, the last
     * floor seen, starting from virtualFloor. Prev and next links are set by node id, only among
     * nodes of the same edge. An edge with no arguments yields an empty list, so neither it nor
     * any later edge contributes; an empty first edge gives an empty result.
     */
    private fun buildRouteNodes(
        path: List<Node>?, sequence: Int, virtualFloor: Int?
    ): List<RouteNode> {
        val next = mutableListOf<RouteNode>();
        var copyVirtualFloor = virtualFloor

        val prevNodeIDs = mutableListOf<Int>()
        val nextNodeIDs = mutableListOf<Int>()

        val edgeID = path?.get(sequence)?.id
        val routeNodes: List<EdgepathArgument> =
            this.graphProvider.getEdgepathArguments(edgeID, this.guideID)
        if (!routeNodes.isNullOrEmpty()) {
            val nodesCount = routeNodes.size
            for (nodeIndex in 0..nodesCount - 1) {
                val node = routeNodes[nodeIndex]

                if (node.floor != null) 
                    copyVirtualFloor = node.floor
                

                val routeNode = RouteNode(
                    node.node_id ?: 0,
                    null,
                    null,
                    node.edge_id,
                    Coordinate(node.lat ?: 0.0, node.lon ?: 0.0),
                    copyVirtualFloor,
                    node.type,
                    node.transitionRadius ?: 0.0
                )
                next.add(routeNode)

                prevNodeIDs.add(node.prevnode_id ?: 0)
                nextNodeIDs.add(node.nextode_id ?: 0)
            }

            // link prev, next nodes
            var ii = 0
            for (nodeContainer in next) {

                // A link id of 0 means no neighbour.
                if (prevNodeIDs[ii] != 0) {
                    val prevNode = next[indexOfNodeId(next, prevNodeIDs[ii])]
                    linkPrevNode(nodeContainer, prevNode)
                }

                if (nextNodeIDs[ii] != 0) {
                    val nextNode = next[indexOfNodeId(next, nextNodeIDs[ii])]
                    linkNextNode(nodeContainer, nextNode)
                }
                ii++
            }

            val newSequence = sequence + 1
            if (newSequence < (path?.size ?: 0)) {
                for (x in buildRouteNodes(
                    path,
                    newSequence,
                    copyVirtualFloor
                )) {
                    next.add(x)
                }
            }

        } else {
            return listOf<RouteNode>();
        }
        return next
    }

    /**
     * Falls back to 0 when id is absent, so the link then points at the edge's first node.
     */
    private fun indexOfNodeId(list: List<RouteNode>, id: Int): Int {
        var index = 0
        for (node in list) {
            if (node.id == id) return index
            index += 1
        }
        return 0
    }

    private fun linkPrevNode(n1: RouteNode, prevNode: RouteNode) {
        n1.prev_node = prevNode
    }

    private fun linkNextNode(n1: RouteNode, nextNode: RouteNode) {
        n1.next_node = nextNode
    }

    /**
     * Unknown floors become 0.
     */
    private fun floorOfTag(tag: String?): Int {
        val levelID = this.graphProvider.getFloorFromTag(tag);
        return levelID ?: 0
    }

    private fun nodeIdOfTag(tag: String?): Int {
        return this.graphProvider.getNodeIdFromNodes(tag, this.guideID);
    }

    private fun getNodeCoordinates(nodeID: Int): Coordinates {
        return this.graphProvider.getLatLongFromNode(nodeID)
    }

    /**
     * A same-edge request skips Dijkstra and uses a one-edge path. Either way, the path is stored
     * as one segment under sFloor, whatever floors its edges span.
     */
    private fun computeEdgePath(fromEdgeID: Int, toEdgeID: Int, sFloor: Int) {
        this.sequence = 0
        this.floorNodes = mutableMapOf()
        this.nextEdges = mutableMapOf()
        this.prevEdges = mutableMapOf()


        if (fromEdgeID == toEdgeID) {
            val list = mutableListOf<Node>()
            list.add(Node(id = fromEdgeID, alteredWeight = false))
            addFloorSegment(list, sFloor, 0)
        } else {
            val graph = buildEdgeGraph(fromEdgeID, toEdgeID)
            val dijkstra = Dijkstra(graph)
            dijkstra.run()
            val edgePath = dijkstra.getPath()
            addFloorSegment(edgePath, sFloor, 0)
        }
    }

    private fun buildEdgeGraph(en1: Int?, en2: Int?): Graph {
        val g: Graph = this.graphProvider.getEdgeConnectionsByBuilding(
            this.guideID,
            en1,
            en2,
            this.flavorId
        )
        return g
    }

    /**
     * Walks the linked nodes from simplifiedPath[next], first along prev links and then along next
     * links, until a neighbour is found in simplifiedPath on one of the following path edges. The walked
     * nodes are kept and the search repeats from that position one level deeper. The last level
     * walks straight to target. The result is emptied unless it ends at target. step starts at -1,
     * so the first level checks from edge 0.
     */
    private fun collectRouteNodes(
        simplifiedPath: List<IRouteNode>,
        nodes: List<Node>?,
        step: Int,
        next: Int,
        target: Int
    ): MutableList<IRouteNode> {

        // The edge position on nodes that this level checks against.
        val nextStep = step + 1

        var waypoints = mutableListOf<IRouteNode>()

        val index = next


        var flavorFound: Int = 0
        val curIndex: IRouteNode? = simplifiedPath[index]

        if (nodes != null && nodes.size > 1) {
            var startNode = curIndex
            var i = 1
            while (startNode != null && startNode.prev_node != null) {
                val prevNode = startNode.prev_node
                // Stops at a node linked to itself, or once a match on a following edge is found.
                if ((prevNode != null && prevNode.id == startNode.id) || flavorFound != 0) {
                    break
                }
                flavorFound = findFlavorConformIndex(
                    simplifiedPath,
                    nodes,
                    nextStep,
                    startNode.prev_node,
                    i
                )
                // The matched neighbour is not added here. The next level starts from it at index
                // flavorFound - 1, because flavorFound is 1-based.
                waypoints.add(startNode)
                startNode = startNode.prev_node
                i += 1
            }
            // The walk is redone along next links only when the prev direction found nothing; the
            // nodes collected so far are discarded.
            if (flavorFound == 0) {
                waypoints = ArrayList<IRouteNode>()
                startNode = curIndex
                i = 1

                while (startNode != null && startNode.next_node != null) {
                    val nextNode = startNode.next_node
                    if ((nextNode != null && nextNode.id == startNode.id) || flavorFound != 0) {
                        break
                    }
                    flavorFound = findFlavorConformIndex(
                        simplifiedPath,
                        nodes,
                        nextStep,
                        startNode.next_node,
                        i
                    )
                    waypoints.add(startNode)
                    startNode = startNode.next_node
                    i += 1
                }
            }
        } else {
            // With at most one path edge no walk happens, and only the current node itself is
            // looked up.
            flavorFound = findFlavorConformIndex(simplifiedPath, nodes, nextStep, curIndex, 0)
        }

        if (flavorFound != 0) {
            val nextId = flavorFound - 1
            // Deeper levels continue while edges remain beyond the next one; at the last level,
            // the remaining nodes up to target are collected directly.
            if (nextStep < (nodes?.size ?: 0) - 1) {
                val flavorConformNodes = collectRouteNodes(
                    simplifiedPath, nodes, nextStep, nextId, target
                )

                for (a in flavorConformNodes) {
                    waypoints.add(a)
                }

            } else {

                val returnSth = collectNodesBetween(simplifiedPath, nextId, target)
                for (a in returnSth) {
                    waypoints.add(a)
                }

            }
        }


        // An empty list makes the index lookup throw, and the catch returns the list empty.
        try {
            if (waypoints[waypoints.size - 1].id != target) {
                waypoints = mutableListOf()
            }
        } catch(e: Exception) {

        }

        return waypoints
    }

    /**
     * Collects nodes from simplifiedPath[start] through the node with id end, following prev links first
     * and next links if end is not reached. Returns empty when neither direction reaches end. The
     * endNode check stops at a node linked to itself.
     */
    private fun collectNodesBetween(
        simplifiedPath: List<IRouteNode>,
        start: Int,
        end: Int
    ): MutableList<IRouteNode> {
        val targetList = mutableListOf<IRouteNode>()
        val index = start
        var targetFound: Boolean = false

        var startNode: IRouteNode? = simplifiedPath[index]
        startNode?.let { it ->
            var endNode: IRouteNode? = null
            while (startNode != null && !targetFound && startNode != endNode) {
                if (startNode!!.id == end) {
                    targetFound = true
                }
                targetList.add(startNode!!)
                endNode = startNode
                startNode = startNode!!.prev_node
            }
            if (!targetFound) {
                targetList.clear()
                endNode = null
                startNode = it
                while (startNode != null && !targetFound && startNode != endNode) {
                    if (startNode!!.id == end) {
                        targetFound = true
                    }
                    targetList.add(startNode!!)
                    endNode = startNode
                    startNode = startNode!!.next_node
                }
            }
        }
        return targetList
    }

    /**
     * Returns the 1-based position in agenda of the first node with currentItem's id on edge
     * pathNodes[sequence + step], or 0. An out-of-range index leaves the edge id at 0. On a miss
     * it retries with sequence - 1, so edges from step + sequence down to step are tried. If the
     * matched edge has alteredWeight true, both nodes are marked notFlavorConform and
     * usedNonFlavorCompliantComponents is set.
     */
    private fun findFlavorConformIndex(
        agenda: List<IRouteNode>, pathNodes: List<Node>?,
        step: Int, currentItem: IRouteNode?, sequence: Int
    ): Int {

        var index = agenda
        var staticArray = pathNodes
        var item = currentItem
        var counterSequence = sequence
        var itemIndex = 0

        var isFlavorCompliant = false
        var itemEdgeId = 0

        var indexCounter = 1

        if (counterSequence + step < (staticArray?.size ?: 0)) {
            val edgeId = staticArray?.get(counterSequence + step)?.id
            if (edgeId != null) itemEdgeId = edgeId
            val isAltered = staticArray?.get(counterSequence + step)?.alteredWeight
            if (isAltered != null) isFlavorCompliant = isAltered
        }

        // indexCounter is 1-based, so 0 can signal that no node matched.
        for (node in index) {
            if (item != null && item.id == node.id) {
                if (itemEdgeId == node.edge_id) {
                    itemIndex = indexCounter
                    if (isFlavorCompliant) {
                        item.notFlavorConform = true
                        node.notFlavorConform = true
                        this.usedNonFlavorCompliantComponents = true
                    }
                    break
                }
            }
            indexCounter++
        }


        if (itemIndex == 0 && counterSequence > 0 && counterSequence < index.size) {
            itemIndex = findFlavorConformIndex(index, staticArray, step, item, counterSequence - 1)
        }

        return itemIndex
    }

    /**
     * Records, for each index, the farthest later index holding the same node id. Starting from
     * the lowest such index, it removes everything after the first occurrence up to and including
     * the repeat, skipping starts that fall inside an already removed span. Example: ids 1, 2, 3,
     * 2, 4 give {1: 3}, so positions 2 and 3 are removed, leaving 1, 2, 4.
     */
    private fun removeCycles(route: MutableList<IRouteNode>) {
        val cycles = HashMap<Int, Int>();
        for (i in 0 until route.size) {
            for (f in i+1 until route.size) {
                if (route[i].id == route[f].id ) {
                    cycles.put(i, f)
                }
            }
        }

        var removed = 0
        var coveredUntil = -1
        for (entry in cycles.entries.sortedBy { it.key }) {
            if (entry.key <= coveredUntil) continue
            // Indices shift left by the count already removed.
            removeLoop(route, entry.key - removed, entry.value - removed)
            removed += entry.value - entry.key
            coveredUntil = entry.value
        }
    }

    private fun removeLoop(route: MutableList<IRouteNode>?, start: Int, end: Int) {
        // Removing from the end keeps the lower indices valid.
        for (i in end downTo start+1)
            route?.removeAt(i)
    }

    /**
     * Walks the path, tracking the current floor and the distance since the last reset; the first
     * node must have a floor. At each node on a new floor, the previous floor-change node
     * (initially the first node) stays visible only when it lies more than 1 from this node or
     * more than 100 has accumulated; in that case the node just before this one is also marked and
     * the distance restarts. The new-floor node is always marked, and if it has no transitionType
     * it becomes stairs when it lies more than 0.0001 from the node at lastStairIndex, otherwise
     * an elevator.
     */
    private fun markVisibleForBLE(path: MutableList<IRouteNode>) {
        var floor = path[0].floor!!

        var lastIndex = 0
        var lastStairIndex = 0
        var path_index = 1
        var distance = 0.0

        while (path_index < path.size) {
            val node = path[path_index]
            distance += node.distance
            if (node.floor == null || node.floor != floor) {
                if (distanceBetween(path[lastIndex].coordinates, node.coordinates) > 1 || distance > 100) {
                    path[lastIndex].visibleForBLE = true
                    lastStairIndex = path_index - 1
                    path[lastStairIndex].visibleForBLE = true
                    distance = 0.0
                } else {
                    path[lastIndex].visibleForBLE = false
                }
                node.visibleForBLE = true
                val d = distanceBetween(path[lastStairIndex].coordinates, node.coordinates)
                if (node.transitionType == null) {
                    if(d > 0.0001) {
                        node.isStairs = true
                    } else {
                        node.isElevator = true
                    }
                }
                floor = node.floor!!
                lastIndex = path_index
            }
            path_index += 1
        }
        // The last floor-change node and the final node always end up visible.
        path[lastIndex].visibleForBLE = true
        path[path.size - 1].visibleForBLE = true
    }

    /**
     * Reorders the coordinates into the longitude-first arguments that haversineDistance takes.
     */
    private fun distanceBetween(node1: Coordinates, node2: Coordinates): Double {
        return haversineDistance(
            node1.longitude,
            node1.latitude,
            node2.longitude,
            node2.latitude
        )
    }

    /**
     * Uses the spherical law of cosines with the equatorial radius, clamping the cosine to [-1, 1]
     * so acos never yields NaN.
     */
    private fun haversineDistance(
        lon1: Double,
        lat1: Double,
        lon2: Double,
        lat2: Double
    ): Double {

        val R = 6378137 // Radius of the earth

        var distance = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) +
                Math.cos(toRadians(lat1)) * Math.cos(
            toRadians(lat2)
        ) * Math.cos(toRadians(lon2 - lon1))
        distance = Math.max(-1.0, Math.min(1.0, distance))
        distance = Math.acos(distance) * R


        return distance
    }

    /**
     * Returns 0 when no node matches, including when the id is null.
     */
    private fun indexOfStartNode(preparedList: List<IRouteNode>, pathStartID: Int?): Int {
        var index = 0
        for (node in preparedList) {
            if (node.id == pathStartID) {
                return index
            }
            index += 1
        }
        return 0
    }

    private fun toRadians(deg: Double): Double {
        return deg * Math.PI / 180
    }

    // Parameters for path smoothing
    private val angleMax = 12.0
    private val angleMin = -12.0
    /**
     * Once the dropped angles sum beyond ±15, the next node is kept.
     */
    private val angleDiffMax = 15.0
    private val angleDiffMin = -15.0
    /**
     * Once more than this distance has been dropped, the next node is kept.
     */
    private val maxSegmentDistance = 300.0


    /**
     * Builds one Waypoint per node, looking up the first tagdetails row for the node and guide to
     * supply the landmark id and display name. Both are null when there is no row or no database.
     * Every node needs a floor, and the cursor is closed even when building fails.
     */
    fun routeNodesToWaypoints(route: List<IRouteNode>): List<Waypoint> {
        val waypoints = mutableListOf<Waypoint>()

        for (node in route) {
            // name
            val args = listOf<String>(node.id.toString(), guideID.toString())

            val detailsSql = "SELECT id, displayname FROM tagdetails WHERE node_id = @nid AND building_id = @gid"
            val detailsResultCursor = Cache.instance?.database?.query(detailsSql, args)
            try {

                // node and building -> id and name
                val row = detailsResultCursor?.takeIf { it.moveToNext() }
                val landmarkId = row?.getString("id")

                waypoints.add(
                    Waypoint(
                        landmarkId,
                        node.id,
                        id,
                        Location(node.coordinates, node.floor!!),
                        node.distance,
                        row?.getString("displayname"),
                        node.angle,
                        node.transitionType,
                        node.transitionRadius,
                        node.isStairs,
                        node.isElevator,
                        node.isEscalator,
                        node.isHill,
                        node.intermediateDestination,
                        node.visibleForBLE,
                        node.landmark,
                        node.isVirtual
                    )
                )

            } finally {
                detailsResultCursor?.close()
            }

        }

        return waypoints.toList()
    }

    /**
     * Reports the staticRoute flag given at construction.
     */
    val static: Boolean
        get() = staticRoute

}
