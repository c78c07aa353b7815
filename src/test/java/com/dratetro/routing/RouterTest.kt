/*
 * Builds a five-node, two-floor building in TestGraph, which answers the router's graph queries
 * from fixed lists, then runs Router and Navigator over it. TestGraph links two edges when they
 * share a node, gives every link a weight of 10, and snaps positions to the nearest point on the
 * edges at a node. Prepared stores the route and waypoints the router reports. Navigator keeps its
 * route, router and observers in shared state, so tearDown resets them after each test.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Location
import com.dratetro.base.data.Locations
import com.dratetro.base.data.UserPosition
import com.dratetro.base.data.Waypoint
import com.dratetro.base.persistence.Node
import com.dratetro.base.routing.Edge
import com.dratetro.base.routing.EdgepathArgument
import com.dratetro.base.routing.Graph
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.ITag
import com.dratetro.base.routing.Landmark
import com.dratetro.base.routing.RouteFlavor
import com.dratetro.base.routing.RouteNode
import com.dratetro.base.routing.Tag
import kotlinx.datetime.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A small building: A -> 2 (east) -> 3 (north, turn) -> lift to floor 1 -> B (east).
 * Edges 10 [1,2], 20 [2,3], 30 [3,4], 40 [4,5]; node 4 stands above node 3.
 */
class TestGraph : RoutingGraphProvider {
    class N(val id: Int, val tag: String, val lat: Double, val lon: Double, val floor: Int)

    /**
     * At latitude 51, 0.0004 degrees of longitude is about 28 m and 0.0003 of latitude about 33 m;
     * nodes 3 and 4 share coordinates and differ only in floor.
     */
    val nodes = listOf(
        N(1, "A", 51.0, 7.0, 0), N(2, "n2", 51.0, 7.0004, 0), N(3, "n3", 51.0003, 7.0004, 0),
        N(4, "n4", 51.0003, 7.0004, 1), N(5, "B", 51.0003, 7.0008, 1)
    )
    /**
     * Edge id mapped to the ids of its two end nodes.
     */
    private val edges = mapOf(10 to listOf(1, 2), 20 to listOf(2, 3), 30 to listOf(3, 4), 40 to listOf(4, 5))
    /**
     * Each tag is paired with its floor; the cafe lies about 2 m north of node 2, the exit under 1
     * m east of B.
     */
    private val pois = listOf(Tag("Cafe", 51.00002, 7.0004) to 0, Tag("Exit", 51.0003, 7.00081) to 1)

    private fun node(id: Int) = nodes.first { it.id == id }
    private fun tag(tag: String?) = nodes.firstOrNull { it.tag == tag }

    /**
     * Only tags on the node's own floor are candidates; the nearest one wins, and a floor with
     * none gives null.
     */
    override fun findBestDescribingPoi(buildingId: Int, routeNode: IRouteNode): ITag? =
        pois.filter { it.second == routeNode.floor }.map { it.first }
            .minByOrNull { GeodeticUtils.distance(it.coordinates, routeNode.coordinates) }

    override fun getDestinations(tourID: Int) = listOf("A", "B")

    override fun getEdgeConnectionsByBuilding(guideID: Int, edge1: Int?, edge2: Int?, flavorId: Int): Graph {
        // In this graph the nodes are edge ids, not building nodes.
        val graph = Graph(listOf(), Node(edge1, false), Node(edge2, false))
        // Edges 10 and 20 share node 2, 20 and 30 share 3, 30 and 40 share 4; each link is listed
        // both ways, giving six ordered pairs.
        val links = edges.keys.flatMap { a -> edges.keys.filter { a != it && edges[a]!!.intersect(edges[it]!!.toSet()).isNotEmpty() }.map { a to it } }
        links.forEach { (a, b) ->
            graph.addNodeNeighbor(Node(a, false), Node(b, false))
            graph.addNodeDistance(Node(a, false), Node(b, false), 10.0)
        }
        // The same six ordered pairs, as weighted Edge objects.
        graph.setGraph(links.map { Edge(Node(it.first, false), Node(it.second, false), 10.0) })
        return graph
    }

    override fun getLatLongFromNode(nodeId: Int): Coordinates = node(nodeId).let { Coordinate(it.lat, it.lon) }

    override fun getNode(tag: String): RouteNode? =
        tag(tag)?.let { RouteNode(it.id, null, null, null, Coordinate(it.lat, it.lon), it.floor, tag = it.tag) }

    /**
     * Every edge containing the node: node 2 gives [10, 20], node 1 only [10].
     */
    override fun getEdgeIdFromRoute(node: Int, guideID: Int) = edges.filterValues { node in it }.keys.toList()

    /**
     * One argument per end: the first end gets (0, other end), the second (other end, 0); edge 20
     * gives node 2 with (0, 3) and node 3 with (2, 0).
     */
    override fun getEdgepathArguments(step: Int?, guideID: Int) = edges[step]!!.let { (a, b) ->
        listOf(node(a) to Pair(0, b), node(b) to Pair(a, 0)).map { (n, link) ->
            EdgepathArgument(n.id, step, link.first, link.second, n.lat, n.lon, n.floor, null, 0.0)
        }
    }

    override fun getFloorFromTag(tag: String?) = tag(tag)?.floor

    /**
     * Nearest node on the location's floor; minBy throws if that floor has no nodes.
     */
    override fun getNodeFromLocation(location: Locations, guideID: Int): List<String?> =
        nodes.filter { it.floor == location.floor }
            .minBy { GeodeticUtils.distance(Coordinate(it.lat, it.lon), location) }
            .let { listOf(it.id.toString(), it.tag) }

    /**
     * An unknown tag gives 0.
     */
    override fun getNodeIdFromNodes(tag: String?, guideID: Int) = tag(tag)?.id ?: 0

    /**
     * Projects the location onto every edge touching the node, keeps points nearer than distance
     * and takes the nearest; if none is, the location comes back unmoved with the given distance.
     */
    override fun optimizedLocationWithNodeId(nodeID: Int, guideID: Int, location: Coordinates, distance: Double): DistancedLocation =
        edges.values.filter { nodeID in it }.map { (a, b) ->
            GeodeticUtils.nearestPointOnSegment(getLatLongFromNode(a), getLatLongFromNode(b), location)
        }.map { DistancedLocation(it.latitude, it.longitude, GeodeticUtils.distance(it, location)) }
            .filter { it.distance < distance }.minByOrNull { it.distance }
            ?: DistancedLocation(location.latitude, location.longitude, distance)
}

/** Collects what the router reports. */
open class Prepared : OnRouteIsPrepared {
    var waypoints: List<Waypoint>? = null
    var route: List<IRouteNode>? = null
    var failure: Throwable? = null
    override fun onHideLocation() {}
    override fun onPreparingRoute() {}
    /**
     * A null error is replaced so that failure is set whenever the route fails.
     */
    override fun onRouteFailed(e: Throwable?) { failure = e ?: IllegalStateException("no route") }
    override fun onRouteIsPrepared(waypoints: List<Waypoint>?, route: List<IRouteNode>?) {}
    /**
     * Only this overload, with the leg index, stores the result; the two-argument one ignores it.
     */
    override fun onRouteIsPrepared(waypoints: List<Waypoint>?, route: List<IRouteNode>?, multiDestinationRouteIndex: Int) {
        this.waypoints = waypoints
        this.route = route
    }
    override fun onShowLocation(position: Coordinates?, floor: Int, setMarker: Boolean) {}
    override fun showLoadingInformation() {}
}

class RouterTest {
    private val graph = TestGraph()
    private val router = Router(graph)

    /**
     * The result is read straight after calculate returns, so the callbacks must have run by then.
     */
    private fun route(): Prepared = Prepared().also { router.calculate(1, "A", "B", RouteFlavor(), it) }

    @After
    fun tearDown() {
        Navigator.finish()
        Navigator.navigationObservers.clear()
        Navigator.router = null
    }

    @Test
    fun routeFromAToBChangesFloorAtTheLiftWithLandmarks() {
        val prepared = route()
        val route = prepared.route!!

        // Edges 10, 20, 30 and 40 form the only path, so every node is visited in order.
        assertEquals(listOf(1, 2, 3, 4, 5), route.map { it.id })
        assertEquals(listOf(0, 0, 0, 1, 1), route.map { it.floor })
        assertEquals("A", route.first().tag)
        assertEquals("B", route.last().tag)
        assertTrue(route.last().intermediateDestination)
        // Node 4 stands where node 3 is, one floor up: a lift.
        assertTrue(route[3].isElevator)
        assertTrue(route[3].visibleForBLE)
        // A left turn at node 2, beside the cafe; the exit is the destination.
        assertEquals(270.0, route[1].angle, 2.0)
        // The cafe is the only tag on floor 0 and so the nearest one to node 2.
        assertEquals("Cafe", route[1].landmark!!.landmark)
        assertTrue(route.last().landmark!!.hasType(Landmark.DESTINATION))
        // The exit is the only tag on floor 1.
        assertEquals("Exit", route.last().landmark!!.poi!!.displayname)
        // Waypoints follow the nodes on leg 0, and the route is published to the navigator.
        assertEquals(route.map { it.id }, prepared.waypoints!!.map { it.id })
        assertTrue(prepared.waypoints!!.all { it.legIdx == 0 })
        // Navigator.route is keyed by leg index.
        assertEquals(route, Navigator.route[0])
    }

    @Test
    fun multiRouteKeepsEachLegsIndex() {
        var legs: List<List<IRouteNode>?>? = null
        router.calculate(1, listOf("A", "B"), RouteFlavor(), 0, object : OnRouteIsPrepared.OnMultiRouteIsPrepared {
            override fun onIntermediateIsPrepared(multiDestinationRouteIndex: Int, subRoute: List<IRouteNode>?) {}
            override fun onMultiRouteFailed(e: Throwable?) { throw AssertionError(e) }
            override fun onMultiRouteIsPrepared(multiRoute: List<List<IRouteNode>?>) { legs = multiRoute }
        })
        assertEquals(listOf(1, 2, 3, 4, 5), legs!![0]!!.map { it.id })
        // The last leg of a tour is the degenerate B -> B.
        assertEquals(2, legs!!.size)
        // After the multi-route, the navigator's first waypoint belongs to leg 1, the B -> B leg,
        // not to leg 0.
        assertEquals(1, Navigator.waypoints!!.first().legIdx)
    }

    @Test
    fun navigatorFollowsTheRouteAndReroutesWhenLeft() {
        val prepared = route()
        // Waypoints per leg index, as positionChanged takes them.
        val waypoints = mapOf(0 to prepared.waypoints!!)
        Navigator.router = router
        Navigator.guideID = 1
        Navigator.setRoute(mapOf(0 to prepared.route!!))
        val segments = mutableListOf<Pair<Int, Int>>()
        val updates = mutableListOf<Map<Int, List<IRouteNode>>>()
        var rerouting = 0
        Navigator.navigationObservers.add(object : NavigationObserver {
            override fun onActiveSegmentChange(newValue: Pair<Int, Int>) { segments += newValue }
            override fun onRerouting() { rerouting++ }
            override fun onRouteUpdate(route: Map<Int, List<IRouteNode>>, isMultiRoute: Boolean) { updates += route }
            override fun onRoutingError(e: Throwable?) { throw AssertionError(e) }
        })
        fun at(lat: Double, lon: Double, floor: Int) =
            Navigator.positionChanged(UserPosition(lat, lon, floor, 0.0, 1.0, UserPosition.Type.IS_INDOOR_LOCATION), waypoints)

        // The fixes walk the route: along edge 10, just short of node 2, up edge 20, onto floor 1
        // midway along edge 40, then at B.
        at(51.0, 7.0001, 0)
        at(51.0, 7.00039, 0)
        at(51.0002, 7.0004, 0)
        at(51.0003, 7.0006, 1)
        at(51.0003, 7.0008, 1)
        // The first segment is leg 0, index 0; sorting by index leaves the list unchanged, so the
        // index never went back, and it ends at 4 at B.
        assertEquals(Pair(0, 0), segments.first())
        assertEquals(segments.sortedBy { it.second }, segments)
        assertEquals(Pair(0, 4), Navigator.activeRouteSegment)
        assertEquals(0, rerouting)

        // 30 m south of the corridor on floor 0: a new route from there to B.
        Navigator::class.java.getDeclaredField("lastRerouteTime").apply { isAccessible = true }.set(null, Instant.DISTANT_PAST)
        at(50.99973, 7.0002, 0)
        assertEquals(1, rerouting)
        val rerouted = updates.single()[0]!!
        assertEquals(5, rerouted.last().id)
        // The new route starts at a virtual node at the user's own position rather than at a graph
        // node.
        assertTrue(rerouted.first().isVirtual)
        assertEquals(50.99973, rerouted.first().latitude, 1e-9)
        assertNotNull(Navigator.route[0])
    }
}
