/*
 * Tracks the user's progress along a route made of legs and drives rerouting. Each position update
 * enters positionChanged, which drops positions outside the map bounding box, snaps to the nearest
 * route segment and reports to user-position callbacks. It then either starts a reroute through
 * router, when the user is too far off route, or scores segments in updateActiveRouteSegment.
 * activeRouteSegment is an observable (leg, segment) pair whose changes notify callbacks and
 * NavigationObservers; once rateLimit has been called, these notices are deferred through a
 * WorkerLauncher. setRoute or setMultiRoute must run before a reroute completes, because
 * routingMode decides where the new leg is stored.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Location
import com.dratetro.base.data.UserPosition
import com.dratetro.base.data.Waypoint
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.RouteFlavor
import com.dratetro.kotlin.ObservableMap
import com.dratetro.locationsharing.worker.WorkerLauncher
import io.fluidsonic.time.durationUntil
import kotlin.math.abs
import kotlin.math.min
import kotlin.properties.Delegates
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

object Navigator {
    /**
     * NONE is the initial mode, and a reroute that completes in it throws; setRoute and
     * setMultiRoute switch to SINGLE and MULTI.
     */
    enum class ROUTING_MODE {
        NONE, SINGLE, MULTI
    }

    /**
     * Tunable distances, compared with values from GeodeticUtils.distance, plus the score offsets
     * used by updateActiveRouteSegment.
     */
    object Threshold {
        var NONE = 10.0

        var TURN = 5.0
        var PROCEED = 1.0
        var VISITED = 10.0
        var PRECEDE = 8.0
        var LEG_SWITCH = 3.0
        var INTERMEDIATE_DESTINATION = 6.0
        var FINAL_DESTINATION = 5.0

        var FINAL_DESTINATION_GNSS = 6.0
        var STICKY_LOCATION = 5.0
        var REROUTING = 20.0
    }

    data class RouteSegmentID(val legIndex: Int, val segIndex: Int) {
        constructor(pair: Pair<Int, Int>) : this(pair.first, pair.second)
    }

    var mapDataProvider: MapDataProvider? = null
    var visibleMapPosition: GetVisibleMapPosition? = null

    /**
     * Without a router, an off-route position cannot start a reroute.
     */
    var router: Router? = null

    var waypoints: List<Waypoint>? = null
    private var workerLauncher: WorkerLauncher? = null
    /**
     * True while a reroute is pending; positionChanged then only reports user positions.
     */
    internal var rerouting: Boolean = false
    internal var routingMode: ROUTING_MODE = ROUTING_MODE.NONE
    /**
     * Starts at object creation, so no reroute can begin within the first 10 seconds.
     */
    internal var lastRerouteTime: Instant = Clock.System.now()
    /**
     * Passed to router.calculate when rerouting.
     */
    var guideID: Int = -1
    var routingFlavor: RouteFlavor = RouteFlavor()
    val navigationObservers: MutableSet<NavigationObserver> = mutableSetOf<NavigationObserver>()
    /**
     * Node-level route keyed by leg index. Rerouting reads the active leg's end tag from it and
     * stores the result back into it.
     */
    val route: ObservableMap<Int, List<IRouteNode>> = ObservableMap<Int, List<IRouteNode>>()
    private val activeRouteSegmentDelegate =
        Delegates.observable(Pair<Int, Int>(-1, -1)) { _, oldIdx, newIdx ->
            if (newIdx.first < oldIdx.first) {
                // Returning to an earlier leg forgets the visited waypoints of that leg and every
                // later one, so they can be matched again.
                visitedWaypoints.removeAll() { it.legIdx >= newIdx.first }
            }
            // Clearing the pending slot also unschedules this lambda's own token. Segment
            // callbacks run before observers.
            val newSetter = {
                delayedSegmentSetter = null
                lastSegmentChangeTime = Clock.System.now()
                activeRouteSegmentCallbacks.forEach { it.invoke(newIdx) }
                navigationObservers.forEach {
                    it.onActiveSegmentChange(newIdx)
                }
                Unit
            }
            // The new value is stored even when its notice is deferred. Example with a 3 s limit:
            // a change 1 s after the previous one is announced 2 s later, and any further change
            // before then replaces the pending notice.
            if (oldIdx != newIdx) {
                // Within the rate limit window the notification is deferred to the worker launcher
                if (workerLauncher != null && rateLimitDuration >= Clock.System.now() - lastSegmentChangeTime) {
                    delayedSegmentSetter = newSetter
                } else {
                    newSetter()
                }
            }
        }
    /**
     * Starts at (-1, -1), and finish resets it to that pair.
     */
    var activeRouteSegment by activeRouteSegmentDelegate
    /**
     * Starts in the distant past, so the first change is announced at once.
     */
    internal var lastSegmentChangeTime: Instant = Instant.DISTANT_PAST
    private var rateLimitDuration: Duration = 3.seconds
    /**
     * Switches to another launcher and limit. Any pending notice moves to the new launcher, with
     * its due time recomputed from lastSegmentChangeTime and the new rate.
     */
    fun rateLimit(workerLauncher: WorkerLauncher, rate: Duration = rateLimitDuration) {
        val pendingSetter = delayedSegmentSetter
        pendingSetter?.let { this.workerLauncher?.unschedule(it) }
        rateLimitDuration = rate
        this.workerLauncher = workerLauncher
        pendingSetter?.let { workerLauncher.schedule(Clock.System.now().durationUntil(lastSegmentChangeTime + rateLimitDuration), it) }

    }

    internal val activeRouteSegmentCallbacks = mutableSetOf<(Pair<Int, Int>) -> Unit>()
    /**
     * Waypoints reached as the start of the active segment. finish clears them all, and moving
     * back to an earlier leg clears part of them.
     */
    private val visitedWaypoints = mutableSetOf<Waypoint>()
    /**
     * These callbacks receive the snapped or raw position on every in-bounds update, including
     * during rerouting.
     */
    private val userPositionCallbacks = mutableSetOf<(UserPosition) -> Unit>()
    /**
     * Each assignment unschedules the previous lambda and schedules the new one at
     * lastSegmentChangeTime + rateLimitDuration, so only the latest deferred notice can fire.
     * Nothing is scheduled while no launcher is set.
     */
    private var delayedSegmentSetterDelegate =
        Delegates.observable(null as (() -> Unit)?) { _, old, new ->
            if (old != null) {
                workerLauncher?.unschedule(old)
            }
            if (new != null) {
                workerLauncher?.schedule(Clock.System.now().durationUntil(lastSegmentChangeTime + rateLimitDuration), new)
            }
        }
    internal var delayedSegmentSetter by delayedSegmentSetterDelegate

    /**
     * Maximum distance from the route before rerouting: 20 for GPS; STICKY_LOCATION for indoor,
     * forced, Wi-Fi RTT, step-detected and ultrasonic positions; 15 for any other type.
     */
    internal fun getThresholdForType(type: UserPosition.Type): Double {
        return when (type) {
            UserPosition.Type.IS_GPS_LOCATION -> 20.0
            UserPosition.Type.IS_INDOOR_LOCATION -> Threshold.STICKY_LOCATION
            UserPosition.Type.IS_FORCED_POSITION -> Threshold.STICKY_LOCATION
            UserPosition.Type.IS_WIFI_RTT_LOCATION -> Threshold.STICKY_LOCATION
            UserPosition.Type.IS_STEP_DETECTED_LOCATION -> Threshold.STICKY_LOCATION
            UserPosition.Type.IS_ULTRASONIC_LOCATION -> Threshold.STICKY_LOCATION
            else -> 15.0
        }

    }

    private fun markVisited(waypoint: Waypoint) = visitedWaypoints.add(waypoint)
    internal fun isVisited(waypoint: Waypoint) = visitedWaypoints.contains(waypoint)

    /**
     * Resetting to (-1, -1) is announced like any segment change and is subject to the rate limit.
     */
    fun finish() {
        visitedWaypoints.clear()
        activeRouteSegment = Pair(-1, -1)
        route.clear()
    }

    /**
     * Picks the active segment in this priority order: the last waypoint of the last leg once
     * reached; then an unvisited intermediate destination within INTERMEDIATE_DESTINATION on the
     * user's floor; then the highest segment index among segments scoring 0 or less; then the
     * lowest score; finally (0, 0). It relies on the userDistance values that nearestSegmentPoints
     * set earlier in the same update.
     */
    private fun updateActiveRouteSegment(
        route: Map<Int, List<Waypoint>>,
        userPosition: UserPosition,
        closestSegmentPoints: Map<Pair<Int, Int>, Pair<Location, Double>>
    ) {
        // The last leg only counts when its final waypoint has been reached on the active leg
        val lastLegP = findLastLeg(route)?.takeIf { leg ->
            val lastWaypoint = leg.value.last()
            val threshold = if (userPosition.type == UserPosition.Type.IS_GPS_LOCATION) {
                Threshold.FINAL_DESTINATION_GNSS
            } else {
                Threshold.FINAL_DESTINATION
            }
            activeRouteSegment.first == leg.key && threshold > lastWaypoint.userDistance && lastWaypoint.location.floor == userPosition.floor
        }
        // Lazy, so it is searched only when the last-leg check fails. The first leg in map order
        // that holds an unvisited intermediate destination supplies its first such waypoint.
        val onIntermediateDestinationP = lazy {
            val nearbIntDest =
                route.entries.firstNotNullOfOrNull { leg ->
                    leg.value.indexOfFirst { it.isIntermediateDestination && !isVisited(it) }.takeIf { it >= 0 }?.let { idx -> Pair(leg.key, idx) }
                }
            nearbIntDest?.let {
                route[it.first]?.get(it.second)
            }?.takeIf { Threshold.INTERMEDIATE_DESTINATION > it.userDistance && it.location.floor == userPosition.floor && !isVisited(it) }?.let { nearbIntDest }
        }
        // Each segment's score is its distance to its nearest point plus offsets. With default
        // thresholds and active segment (1, 3): the same segment adds 1, (1, 4) subtracts 1, (1,
        // 2) adds 7, (1, 0) adds 5, leg 2 adds 0, leg 0 gets the -1 bonus plus 10, and leg 3 adds
        // 10. A visited waypoint other than the active one takes 10 as its offset, and a segment
        // on another floor scores Double.MAX_VALUE.
        val distances = lazy {
            closestSegmentPoints.map { (idx, location) ->

                val proceedBonus = if (activeRouteSegment.first == idx.first + 1) {
                    -Threshold.PROCEED
                } else {
                    0.0
                }
                var distance = if (activeRouteSegment.first == idx.first) {
                    if (idx.second < activeRouteSegment.second) {
                        min(Threshold.PRECEDE, Threshold.PROCEED * abs(Threshold.PRECEDE - abs(idx.second - activeRouteSegment.second)))
                    } else if (idx.second <= activeRouteSegment.second) {
                        Threshold.PROCEED
                    } else {
                        -(min(2.0, Threshold.PROCEED * abs(2 - min(2, abs(idx.second - activeRouteSegment.second)))))
                    }
                } else {
                    if (idx.first < activeRouteSegment.first - 1) {
                        min(Threshold.PRECEDE, Threshold.PROCEED * abs(Threshold.PRECEDE - abs(idx.first - activeRouteSegment.first)))
                    } else if (idx.first == activeRouteSegment.first + 1) {
                        -(min(Threshold.PROCEED, Threshold.PROCEED * abs(Threshold.PROCEED - abs(idx.first - activeRouteSegment.first))))
                    } else {
                        Threshold.NONE
                    }

                }
                val isVisited = route[idx.first]?.get(idx.second)?.let { wp -> isVisited(wp) && (idx.first != activeRouteSegment.first || idx.second != activeRouteSegment.second) }
                if (isVisited == true) {
                    distance = Threshold.VISITED
                }
                Pair(idx, if (location.first.floor == userPosition.floor) {
                    location.second + proceedBonus + distance
                } else {
                    Double.MAX_VALUE
                })
            }.toMap()
        }

        // Among segments scoring 0 or less, the highest segment index wins regardless of leg;
        // otherwise the lowest score wins.
        val newSegment =
            (lastLegP?.let { Pair(it.key, it.value.size - 1) } ?: findIntermediateDestinationLeg(onIntermediateDestinationP)
            ?: findClosestSegments(distances)?.filter { it.value <= 0 }?.maxByOrNull { it.key.second }?.key ?: findClosestSegments(distances)?.minByOrNull { it.value }?.key
            ?: Pair(0, 0))

        if (activeRouteSegment != newSegment) {
            activeRouteSegment = newSegment
        }
        // The start waypoint of the active segment is marked visited after every update.
        route[activeRouteSegment.first]?.get(activeRouteSegment.second)?.let { markVisited(it) }
    }

    private fun findIntermediateDestinationLeg(onIntermediateDestination: Lazy<Pair<Int, Int>?>): Pair<Int, Int>? {

        return onIntermediateDestination.value

    }

    private fun findClosestSegments(distances: Lazy<Map<Pair<Int, Int>, Double>>): Map<Pair<Int, Int>, Double>? {

        return distances.value
    }

    /**
     * Null for an empty route.
     */
    private fun findLastLeg(route: Map<Int, List<Waypoint>>): Map.Entry<Int, List<Waypoint>>? {
        return route.maxByOrNull { it.key }
    }

    /**
     * Node-route counterpart of nearestSegmentPoints, without side effects; a missing floor
     * becomes 0.
     */
    private fun nearestNodeSegmentPoints(route: Map<Int, List<IRouteNode>>, userLocation: UserPosition, internal: Boolean): Map<Pair<Int, Int>, Pair<Location, Double>> {
        val lastWpIdxDelta = 1

        return route.flatMap { (k, v) ->
            val routeSegments = v.windowed(2, lastWpIdxDelta, true)

            routeSegments.withIndex().map { (idx, it) ->
                val nearestPoint = GeodeticUtils.nearestPointOnSegment(it.first().coordinates, it.last().coordinates, userLocation)
                Pair(k to idx, Pair(Location(nearestPoint, it.first().floor ?: 0), GeodeticUtils.distance(nearestPoint, userLocation)))
            }
        }.toMap()
    }

    /**
     * Keys are (leg, index of the segment's first waypoint). windowed with partial windows adds a
     * final one-waypoint window, so each leg's last waypoint forms a zero-length segment. As a
     * side effect, waypoints on the user's floor get their userDistance refreshed.
     */
    private fun nearestSegmentPoints(route: Map<Int, List<Waypoint>>, userLocation: UserPosition): Map<Pair<Int, Int>, Pair<Location, Double>> {
        val lastWpIdxDelta = 1

        return route.flatMap { (k, v) ->
            val routeSegments = v.windowed(2, lastWpIdxDelta, true)

            routeSegments.withIndex().map { (idx, it) ->
                it.filter { it.location.floor == userLocation.floor }.forEach { it.userDistance = GeodeticUtils.distance(it.location, userLocation); isVisited(it) }
                val nearestPoint = GeodeticUtils.nearestPointOnSegment(it.first().location, it.last().location, userLocation)
                Pair(k to idx, Pair(Location(nearestPoint, it.first().location.floor), GeodeticUtils.distance(nearestPoint, userLocation)))
            }
        }.toMap()
    }


    /**
     * Converts IRouteNode legs into Waypoint legs keyed by list position. Every node needs a
     * floor, and a null tag gets an empty name without calling tagNameProvider.
     */
    @Throws(Throwable::class)
    fun positionChanged(
        userPosition: UserPosition,
        route: List<Array<IRouteNode>>,
        tagNameProvider: (String) -> String
    ) {
        positionChanged(userPosition,
            route.withIndex().map { (idx, routeLeg) ->
                Pair(idx, routeLeg.map {
                    Waypoint(
                        it.tag,
                        it.id,
                        idx,
                        Location(it.coordinates, it.floor!!),
                        it.distance,
                        if (null != it.tag) tagNameProvider(it.tag!!) else "",
                        it.angle,
                        it.transitionType,
                        it.transitionRadius,
                        it.isStairs,
                        it.isElevator,
                        it.isEscalator,
                        it.isHill,
                        it.intermediateDestination,
                        it.visibleForBLE,
                        it.landmark,
                        it.isVirtual
                    )
                })
            }.toMap()
        )
    }

    @Throws(Throwable::class)
    fun positionChanged(
        userPosition: UserPosition,
        route: Map<Int, List<Waypoint>>
    ) {

        // An out-of-bounds position is dropped before any callback runs.
        val mapBoundingBox = mapDataProvider?.mapBoundingBox
        if (mapBoundingBox != null && !mapBoundingBox.contains(userPosition.latitude, userPosition.longitude)) {
            return
        }


        var closestSegmentPoints = nearestSegmentPoints(route, userPosition)
        // Measured against the stored node route, not against the route argument.
        val closestNodeSegmentPoints = nearestNodeSegmentPoints(this.route, userPosition, true)

        val mapLTB = mapDataProvider?.isLimitedToMapBounds ?: false
        // Snaps only to a nearest point within STICKY_LOCATION, and, when limited to map bounds,
        // only to one inside the indoor bounds. Example: a point 3 away snaps, while one 7 away
        // keeps the raw position.
        var closestPoint: Pair<Location, Double>? = closestSegmentPoints.minByOrNull { it.value.second }?.value.takeIf { it == null || !(Threshold.STICKY_LOCATION < it.second) }?.takeIf { it == null || !mapLTB || mapDataProvider == null || mapDataProvider!!.isInsideIndoorMapBounds(it.first) }


        val (toSnap, snapped, distance) = if (closestPoint != null) {
            Triple(closestPoint.first, true, closestPoint.second)
        } else {
            Triple(userPosition, false, 0.0)
        }
        // Snapping adds its distance to the inaccuracy; for example, 4 plus a 3 snap gives 7, and
        // an unsnapped position adds 0.
        userPositionCallbacks.forEach {
            it.invoke(UserPosition(toSnap, userPosition.bearing, userPosition.inaccuracy + distance, userPosition.type.ordinal, snapped))
        }
        if (rerouting) {
            return
        }

        // When the visible map position differs from the user's, segments are matched against it,
        // which also refreshes userDistance relative to that position.
        visibleMapPosition?.getVisibleMapPosition()?.let { mapCenter ->
            if (mapCenter != userPosition) {
                closestSegmentPoints = nearestSegmentPoints(route, mapCenter)
            }
        }

        val maxShiftLz = lazy { getThresholdForType(userPosition.type) }
        val minDistanceLz = lazy {
            // check for node beeing closest first
            closestNodeSegmentPoints.minByOrNull { it.value.second }?.value?.second ?: closestSegmentPoints.minByOrNull { it.value.second }?.value?.second ?: 0.0
        }

        // The user is off route when the closest node-route distance exceeds the type's threshold,
        // using the closest waypoint-route distance when the node route is empty. If both are
        // empty the distance is 0 and no reroute starts.
        if (minDistanceLz.value > maxShiftLz.value) {

            // Attempts are at least 10 s apart; in between, an off-route position still updates
            // the active segment.
            val dur = lastRerouteTime durationUntil Clock.System.now()
            if (dur > 10.seconds) {
                // Stamped before the early returns, so a missing end node, tag or router also
                // waits 10 s before the next try.
                lastRerouteTime = Clock.System.now()

                // Captured so the result replaces the leg that was active when rerouting began.
                val legIndex = activeRouteSegment.first
                val routeEndNode = this.route.get(legIndex)?.last() ?: return
                val routeEndTag = routeEndNode.tag ?: return
                val activeRouter = router ?: return
                rerouting = true
                val routingCallback = object : OnRouteIsPrepared {
                    override fun showLoadingInformation() {}
                    override fun onRouteIsPrepared(
                        waypoints: List<Waypoint>?,
                        route: List<IRouteNode>?
                    ) {
                        onRouteIsPrepared(waypoints, route, -1)
                    }

                    override fun onRouteIsPrepared(waypoints: List<Waypoint>?, route: List<IRouteNode>?, multiDestinationRouteIndex: Int) {
                        lastRerouteTime = Clock.System.now()
                        rerouting = false
                        // Runs before the null check, so even a failed result resets the segment
                        // to the start of that leg.
                        activeRouteSegment = Pair(legIndex, 0)
                        if (route == null) {
                            onRouteFailed(NoSuchElementException("Null route"))
                            return
                        }
                        if (routingMode == ROUTING_MODE.SINGLE) {
                            // SINGLE stores the new route at key 0 but reports it under legIndex.
                            this@Navigator.route.put(0, route.toList())
                            navigationObservers.forEach {
                                it.onRouteUpdate(mapOf(legIndex to this@Navigator.route.get(0)!!), false)
                            }
                        } else if (routingMode == ROUTING_MODE.MULTI) {

                            this@Navigator.route.put(legIndex, route.toList())
                            navigationObservers.forEach {
                                it.onRouteUpdate(mapOf(legIndex to this@Navigator.route.get(legIndex)!!), true)
                            }

                        } else {
                            throw Exception("We can not run in routing-mode 'none'")
                        }
                    }


                    override fun onShowLocation(
                        position: Coordinates?,
                        floor: Int,
                        setMarker: Boolean
                    ) {

                    }

                    override fun onHideLocation() {
                    }

                    // lastRerouteTime keeps the attempt's start time, so the next attempt may
                    // follow 10 s after it.
                    override fun onRouteFailed(exception: Throwable?) {
                        println("WARN: Failed rerouting to ${routeEndNode.tag}, $exception")
                        navigationObservers.forEach {
                            it.onRoutingError()
                        }

                        rerouting = false
                    }

                    override fun onPreparingRoute() {
                    }
                }
                navigationObservers.forEach {
                    it.onRerouting()
                }
                // The end node's tag names the destination. A lookup that throws fails the reroute.
                try {
                    activeRouter.calculate(guideID, userPosition, routeEndTag, routingFlavor, routingCallback)
                } catch (e: Exception) {
                    routingCallback.onRouteFailed(e)
                }
                // The active segment is not updated for the update that starts a reroute.
                return
            }
        }
        // Reached when the user is on route, or off route but within 10 s of the last attempt.
        updateActiveRouteSegment(route, userPosition, closestSegmentPoints)
    }

    /**
     * Returns 0 when the segment key is absent; the call also refreshes waypoint userDistance
     * values.
     */
    fun getDistanceToClosestSegment(activeRouteSegment: Pair<Int, Int>, userPosition: UserPosition, route: Map<Int, List<Waypoint>>): Double {
        return nearestSegmentPoints(route, userPosition)[activeRouteSegment]?.second ?: 0.toDouble()
    }


    /**
     * Callbacks are kept in sets, so adding the same lambda instance twice registers it once.
     */
    fun addActiveRouteSegmentCallback(callback: (Pair<Int, Int>) -> Unit) = activeRouteSegmentCallbacks.add(callback)
    fun removeActiveRouteSegmentCallback(callback: (Pair<Int, Int>) -> Unit) = activeRouteSegmentCallbacks.remove(callback)
    fun addUserPositionCallback(callback: (UserPosition) -> Unit) = userPositionCallbacks.add(callback)
    fun removeUserPositionCallback(callback: (UserPosition) -> Unit) = userPositionCallbacks.remove(callback)

    /**
     * Replaces the node route; the mode set here decides how reroute results are stored.
     */
    fun setMultiRoute(route: Map<Int, List<IRouteNode>>) {
        this.route.clear()
        this.route.putAll(route)
        routingMode = ROUTING_MODE.MULTI
    }

    fun setRoute(route: Map<Int, List<IRouteNode>>) {
        this.route.clear()
        this.route.putAll(route)
        routingMode = ROUTING_MODE.SINGLE
    }

    /**
     * Converts (leg, segment) into a flat index over all legs, capped at the last waypoint.
     * Example: with legs {0: 3 waypoints, 1: 2}, (1, 1) gives 3 + 1 = 4, capped at 5 - 1 = 4.
     */
    fun getActiveRouteSegment(indices: Pair<Int, Int>, route: Map<Int, List<Waypoint>>): Int {
        val totalSegments = route.values.flatten().size - 1
        return min(route.filterKeys { it < indices.first }.values.flatten().size + indices.second, totalSegments)
    }
}
