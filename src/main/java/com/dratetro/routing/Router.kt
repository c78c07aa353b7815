/*
 * Turns routing requests into Route computations over the graph from a RoutingGraphProvider and
 * passes the results to OnRouteIsPrepared callbacks. The single-leg overloads pick the Route
 * method that matches whether each end is a Locations position or a node tag string.
 * Multi-destination routing starts one Route per window of consecutive tags, collects the legs in
 * a shared list, and reports each leg and then the whole list. The origin-aware variant routes the
 * tag legs first with offset 1, then prepends the leg from the origin before finalizing. Tour
 * routing asks MultiRoute first and falls back to leg-by-leg routing, and recalculateSegment
 * replaces one leg of an existing result.
 */
package com.dratetro.routing

import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.GuideLocation
import com.dratetro.base.data.Locations
import com.dratetro.base.data.Waypoint
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.RouteFlavor
import com.dratetro.locationsharing.routing.MultiRoute
import com.dratetro.utils.Maths

/**
 * graphProvider is passed to every Route built here, and distanceToTag and tour routing also use
 * it directly for node lookups and destination lists.
 */
class Router(internal val graphProvider: RoutingGraphProvider) {

    /**
     * Each call builds a fresh Route, so no routing state is kept between requests. The flavor
     * default is read from Navigator.routingFlavor at call time, not at construction.
     */
    fun calculate(
        guideID: Int,
        origin: Locations,
        destination: Locations,
        flavor: RouteFlavor = Navigator.routingFlavor,
        callback: OnRouteIsPrepared
    ) {
        Route(graphProvider, guideID, flavor.id).getRouteFromLocation2Location(
            origin,
            destination,
            callback
        )
    }

    /**
     * Shorthand that always uses the default flavor; callback must be passed by name because
     * flavor comes before it in the overload called.
     */
    fun calculateLocation2Location(
        guideID: Int,
        origin: Locations,
        destination: Locations,
        callback: OnRouteIsPrepared
    ) =
        calculate(guideID, origin, destination, callback = callback)

    /**
     * Overload resolution on String versus Locations picks tag-origin routing here.
     */
    fun calculate(
        guideID: Int,
        origin: String,
        destination: Locations,
        flavor: RouteFlavor = Navigator.routingFlavor,
        callback: OnRouteIsPrepared
    ) {
        Route(graphProvider, guideID, flavor.id).getRouteFromTag2Location(
            origin,
            destination,
            callback
        )
    }

    fun calculateTag2Location(
        guideID: Int,
        origin: String,
        destination: Locations,
        callback: OnRouteIsPrepared
    ) = calculate(
        guideID,
        origin,
        destination,
        callback = callback
    )

    /**
     * A Locations origin with a tag destination goes through getRouteFromLatLong2Tag.
     */
    fun calculate(
        guideID: Int,
        origin: Locations,
        destination: String,
        flavor: RouteFlavor = Navigator.routingFlavor,
        callback: OnRouteIsPrepared
    ) =
        Route(graphProvider, guideID, flavor.id).getRouteFromLatLong2Tag(
            origin,
            destination,
            callback
        )

    fun calculateLocation2Tag(
        guideID: Int,
        origin: Locations, destination: String, callback: OnRouteIsPrepared
    ) = calculate(guideID, origin, destination, callback = callback)

    /**
     * Both ends are node tags, so neither end needs matching to a position.
     */
    fun calculate(
        guideID: Int,
        origin: String,
        destination: String,
        flavor: RouteFlavor = Navigator.routingFlavor,
        callback: OnRouteIsPrepared
    ) =
        Route(graphProvider, guideID, flavor.id).getRouteFromTag2Tag(origin, destination, callback)

    fun calculateTag2Tag(
        guideID: Int,
        origin: String,
        destination: String,
        callback: OnRouteIsPrepared
    ) = calculate(guideID, origin, destination, callback = callback)


    /**
     * Calculates a route from [origin] through all [destinations]. If [arrangeable] is set,
     * the destinations are rotated so that the one nearest to [origin] comes first.
     */
    fun calculate(
        guideID: Int,
        origin: Locations,
        destinations: List<String>,
        flavor: RouteFlavor = Navigator.routingFlavor,
        arrangeable: Boolean = true,
        callback: OnRouteIsPrepared.OnMultiRouteIsPrepared
    ) {

        // Lazy, so the distance to every tag is computed only when arrangeable is true. Keying the
        // map by distance keeps one tag per distinct distance; unknown tags all map to
        // Double.MAX_VALUE. indexOf then gives the first position of the nearest tag.
        val indexOfNextDestination: Lazy<Int> = lazy {
            destinations
                .map { distanceToTag(origin, it) to it }
                .toMap()
                .minBy { it.key }
                .let { destinations.indexOf(it.value) }
        }

        // The list is rotated, not sorted, so the cyclic order stays the same. For example, [A, B,
        // C, D] with C nearest (index 2) gives takeLast(2) = [C, D] plus take(2) = [A, B], which
        // is [C, D, A, B]. When arrangeable is false or the nearest tag is already first, the
        // original list is used.
        val arrangedDestinations = (if (arrangeable) destinations else null)
            ?.let {
                // An index of 0 needs no rotation, so null falls through to the unrotated list.
                if (indexOfNextDestination.value > 0) return@let it
                else null
            }
            ?.let { orderedDestinations ->
                orderedDestinations.takeLast(destinations.size - indexOfNextDestination.value)
                    .toMutableList()
                    .apply {
                        // We already know that the shortest distance is in position 0
                        addAll(orderedDestinations.take(indexOfNextDestination.value))
                    }
            } ?: destinations

        // Legs between the destinations first, then the leg from origin to the first destination
        calculate(
            guideID,
            arrangedDestinations,
            flavor,
            1,
            callback = object : OnRouteIsPrepared.OnMultiRouteIsPrepared {
                // A failed tag-to-tag leg ends the whole request without routing the origin leg.
                override fun onMultiRouteFailed(e: Throwable?) {
                    callback.onMultiRouteFailed(e)
                }

                // Runs only after every tag-to-tag leg has arrived. Because offset 1 was passed,
                // multiRoute is still unfinalized and the origin leg can be prepended.
                override fun onMultiRouteIsPrepared(multiRoute: List<List<IRouteNode>?>) {
                    Route(
                        graphProvider,
                        guideID,
                        flavor.id
                    ).getRouteFromLatLong2Tag(
                        origin,
                        arrangedDestinations.first(),
                        object : OnRouteIsPrepared {
                            override fun onRouteIsPrepared(
                                waypoints: List<Waypoint>?,
                                route: List<IRouteNode>?
                            ) {
                                //not used
                            }

                            // Only the three-argument variant is handled; the two-argument one is
                            // left empty here.
                            override fun onRouteIsPrepared(
                                waypoints: List<Waypoint>?,
                                route: List<IRouteNode>?,
                                multiDestinationRouteIndex: Int
                            ) {
                                // The origin leg goes in front, so leg 0 runs from origin to the
                                // first destination and leg i runs between destinations i-1 and i.
                                // A null route is inserted as is.
                                val legs = multiRoute.toMutableList().apply { add(0, route) }
                                callback.onIntermediateIsPrepared(
                                    0,
                                    route
                                )
                                // Finalization happens here, not in the leg-by-leg overload,
                                // because that overload skips it when offset is non-zero.
                                callback.onMultiRouteIsPrepared(
                                    RouterUtils.finalizeMultiRoute(
                                        legs
                                    )
                                )
                            }

                            override fun showLoadingInformation() {

                            }

                            override fun onPreparingRoute() {
                                //not used
                            }

                            override fun onShowLocation(
                                position: Coordinates?,
                                floor: Int,
                                setMarker: Boolean
                            ) {
                                //not used
                            }

                            override fun onHideLocation() {
                                //not used
                            }

                            override fun onRouteFailed(e: Throwable?) {
                                callback.onMultiRouteFailed(e)
                            }
                        })
                }

                // Indices arriving here already include the offset of 1, so they match the final
                // leg positions.
                override fun onIntermediateIsPrepared(
                    multiDestinationRouteIndex: Int,
                    subRoute: List<IRouteNode>?
                ) {
                    callback.onIntermediateIsPrepared(multiDestinationRouteIndex, subRoute)
                }
            }
        )
    }

    /**
     * Calculates a route leg by leg between consecutive destination tags.
     * [offset] is added to the leg indices reported to [callback].
     */
    fun calculate(
        guideID: Int,
        destinations: List<String>,
        flavor: RouteFlavor = Navigator.routingFlavor,
        offset: Int = 0,
        callback: OnRouteIsPrepared.OnMultiRouteIsPrepared
    ) {

        // Shared by every leg callback below; legs are stored by their reported index, and the
        // result is complete once the count reaches destinations.size.
        val multiRoute = ArrayList<List<IRouteNode>?>()
        val amountOfDestinations = destinations.size

        val onRouteIsPreparedCallback = object : OnRouteIsPrepared {
            override fun onRouteIsPrepared(
                waypoints: List<Waypoint>?,
                route: List<IRouteNode>?
            ) {
                // Nothing
            }

            override fun onRouteIsPrepared(
                waypoints: List<Waypoint>?,
                route: List<IRouteNode>?,
                multiDestinationRouteIndex: Int
            ) {

                // ArrayList.add at an index throws if the index is greater than the current size,
                // so each leg's index must not exceed the number of legs already stored.
                multiRoute.add(multiDestinationRouteIndex, route)
                callback.onIntermediateIsPrepared(
                    multiDestinationRouteIndex + offset,
                    route
                )

                // The window count equals destinations.size, so the list is full after one leg per
                // window. For [A, B, C], the windows [A, B], [B, C] and [C] give three legs.
                if (amountOfDestinations == multiRoute.size) {
                    // With offset 0 this call owns the result and finalizes it. Otherwise the raw
                    // list is returned so the caller can prepend its own leg first.
                    if (offset == 0) {
                        callback.onMultiRouteIsPrepared(
                            RouterUtils.finalizeMultiRoute(
                                multiRoute
                            )
                        )
                    } else {
                        callback.onMultiRouteIsPrepared(multiRoute)
                    }
                }
            }

            override fun showLoadingInformation() {
                // Nothing
            }

            override fun onPreparingRoute() {
                // Nothing
            }

            override fun onShowLocation(
                position: Coordinates?,
                floor: Int,
                setMarker: Boolean
            ) {
                // Nothing
            }

            override fun onHideLocation() {
                // Nothing
            }

            override fun onRouteFailed(e: Throwable?) {
                callback.onMultiRouteFailed(e)
            }
        }

        // partialWindows makes the last window hold one tag, so first() and last() are the same
        // and that leg starts and ends at the last destination.
        destinations.windowed(2, partialWindows = true).forEachIndexed { index, tags ->
            Route(
                graphProvider,
                guideID,
                flavor.id
            )
                .apply {
                    // Each Route is given its window index as id before routing starts.
                    id = index
                }
                .getRouteFromTag2Tag(tags.first(), tags.last(), onRouteIsPreparedCallback)
        }
    }

    /**
     * Sets the turn angle at the joint between two segments. It takes the last two nodes of
     * firstSegment and node 1 of secondSegment, and skips node 0 of secondSegment. It returns
     * false and changes nothing if either segment has fewer than two nodes or the second is null.
     */
    internal fun fixAnglesBetweenSegments(
        firstSegment: List<IRouteNode>,
        secondSegment: List<IRouteNode>?
    ): Boolean = if (firstSegment.size > 1 && secondSegment != null && secondSegment.size > 1) {
        // The bearing from prev to current is subtracted from the bearing from current to next,
        // and each is reduced by Maths.mod with 360. For example, bearings of 90 and 180 give an
        // angle of 90.
        firstSegment[firstSegment.size - 2].let { prev ->
            firstSegment[firstSegment.size - 1].let { current ->
                secondSegment[1].let { next ->
                    (Maths.mod(
                        GeodeticUtils.azimuth(
                            prev.coordinates,
                            current.coordinates
                        ), 360
                    )).let { prev2CurrentAzimuth ->
                        Maths.mod(
                            Maths.mod(
                                GeodeticUtils.azimuth(
                                    current.coordinates,
                                    next.coordinates
                                ),
                                360
                            ) - prev2CurrentAzimuth,
                            360
                        ).let { currentAngle ->
                            prev.angle = currentAngle
                            // prev and current both get the same joint angle; the node in
                            // secondSegment keeps its own.
                            current.angle = currentAngle
                        }
                    }
                }
            }

        }
        // true only means the angle was written; the result is not checked by recalculateSegment.
        true
    } else false

    /**
     * A tag the provider cannot find gets Double.MAX_VALUE, so it is chosen as nearest only if no
     * tag has a known position.
     */
    internal fun distanceToTag(origin: Locations, tag: String): Double =
        graphProvider.getNode(tag)?.let { GeodeticUtils.distance(origin, it.coordinates) } ?: Double.MAX_VALUE

    /**
     * Reroutes one leg from origin to the tag of that leg's last node and keeps the other legs. If
     * segments[segmentId] is null, no route is computed and no callback is made.
     */
    fun recalculateSegment(
        origin: Locations,
        guideID: Int,
        flavor: RouteFlavor = Navigator.routingFlavor,
        segmentId: Int,
        segments: List<List<IRouteNode>?>,
        callback: OnRouteIsPrepared.OnMultiRouteIsPrepared
    ) {

        Route(graphProvider, guideID, flavor.id).apply {
            segments[segmentId]?.let {
                getRouteFromLatLong2Tag(
                    origin,
                    it[it.size - 1].tag,
                    object : OnRouteIsPrepared {
                        override fun onRouteIsPrepared(
                            waypoints: List<Waypoint>?,
                            route: List<IRouteNode>?
                        ) {
                            // Nothing
                        }

                        override fun onRouteIsPrepared(
                            waypoints: List<Waypoint>?,
                            route: List<IRouteNode>?,
                            multiDestinationRouteIndex: Int
                        ) {
                            when {
                                route != null -> {
                                    // getOrNull gives null for the final segment, and then no
                                    // angle is adjusted.
                                    fixAnglesBetweenSegments(route, segments.getOrNull(segmentId + 1))
                                    // A new list is built, so the caller's segments list keeps its
                                    // old leg; the inner leg lists are shared.
                                    val tempMultiRoute = segments.toMutableList()
                                    tempMultiRoute[segmentId] = route

                                    // Every leg is re-reported, not only the changed one. The
                                    // result is passed on without finalizeMultiRoute.
                                    tempMultiRoute.forEachIndexed { i, list ->
                                        callback.onIntermediateIsPrepared(i, list)
                                    }

                                    callback.onMultiRouteIsPrepared(tempMultiRoute)
                                }
                                else -> {
                                    // A null route counts as failure with no throwable.
                                    callback.onMultiRouteFailed(null)
                                }
                            }
                        }

                        override fun showLoadingInformation() {
                            // Nothing
                        }

                        override fun onPreparingRoute() {
                            // Nothing
                        }

                        override fun onShowLocation(
                            position: Coordinates?,
                            floor: Int,
                            setMarker: Boolean
                        ) {
                            // Nothing
                        }

                        override fun onHideLocation() {
                            // Nothing
                        }

                        override fun onRouteFailed(e: Throwable?) {
                            callback.onMultiRouteFailed(e)
                        }
                    }
                )
            }
        }
    }

    /**
     * With a location, MultiRoute is tried first and leg-by-leg routing from location is the
     * fallback. Without one, only the tour's destination legs are routed.
     */
    fun calculate(
        guideID: Int,
        tourID: Int,
        location: Locations?,
        flavor: RouteFlavor = Navigator.routingFlavor,
        arrangeable: Boolean = true,
        callback: OnRouteIsPrepared.OnMultiRouteIsPrepared
    ) {
        if (location != null) {
            object : MultiRoute(GuideLocation(location, guideID), tourID, flavor) {
                /**
                 * Any MultiRoute error falls back to routing the tour destinations from location,
                 * with nearest-first rotation when arrangeable.
                 */
                override fun onError(msg: String) {
                    calculate(
                        guideID,
                        location,
                        graphProvider.getDestinations(tourID),
                        flavor,
                        arrangeable,
                        callback
                    )
                }

                override fun onMultiRoute(multiRoute: List<List<IRouteNode>?>?) {
                    // forEachIndexed returns Unit, which is not null, so the elvis fallback runs
                    // only when multiRoute itself is null.
                    multiRoute?.forEachIndexed { index, list ->
                        callback.onIntermediateIsPrepared(index, list)
                    }?.also {
                        callback.onMultiRouteIsPrepared(multiRoute)
                    } ?: calculate(
                        guideID,
                        location,
                        graphProvider.getDestinations(tourID),
                        flavor,
                        arrangeable,
                        callback
                    )
                }
            }.execute()
        } else {
            // With no position there is no origin leg, arrangeable is ignored, and offset 0 makes
            // the leg-by-leg overload finalize the result.
            calculate(guideID, graphProvider.getDestinations(tourID), flavor, 0, callback)
        }
    }
}
