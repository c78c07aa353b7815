package com.dratetro.app.android.dratetro.core

import android.content.Context

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.base.data.Event
import com.dratetro.base.data.UserPosition
import com.dratetro.base.routing.IRouteNode
import com.dratetro.cps.Cps
import com.dratetro.cps.abstracts.SavingPositionController
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.locationsharing.worker.WorkerLauncher
import com.dratetro.routing.GetVisibleMapPosition
import com.dratetro.routing.NavigationObserver
import com.dratetro.routing.Navigator as RoutingNavigator

import io.reactivex.Observer

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Core component controlling and coordinating navigation setup.
 */
object Navigator {
    /**
     * Setter for [activeRouteSegment].
     */
    internal fun setActiveRouteSegment(value: Pair<Int, Int>) {
        // Every assignment runs afterChange, even when the pair is unchanged, so a repeated value
        // still sends another event.
        activeRouteSegment = value
    }

    /**
     * Custom @see ObservableProperty for activeRouteSegment to be able to invoke custom
     * callback to observers on value change.
     */
    private val activeRouteSegmentProperty =
        object : ObservableProperty<Pair<Int, Int>>(-1 to -1) {
            override fun afterChange(
                property: KProperty<*>,
                oldValue: Pair<Int, Int>,
                newValue: Pair<Int, Int>
            ) {
                val prov = DratetroManager.getInstance().mapDataProvider
                val routingNodes = RouteEngine.multiroute.values
                    .flatten()

                // Null when multiroute has no leg under the active key; the "active" flag below is
                // then false.
                val wpReachedActive = RouteEngine.multiroute[newValue.first]?.get(newValue.second)

                // number of waypoints belonging to legs before the active one
                val legOffset = routingNodes.filter { it.legIdx < newValue.first }.size

                // index of the reached waypoint across all legs, clamped to the last waypoint
                val weightedIdx =
                    minOf(legOffset + newValue.second, routingNodes.size - 1)
                (observers.takeIf { newValue.first >= 0 && newValue.second >= 0 })?.forEach {
                    // Only sent while both indices are non-negative, so the -1 to -1 reset in stop
                    // notifies nobody. With legs of 3 and 4 waypoints, segment (1, 2) gives
                    // legOffset 3 and wayPoint 5.
                    it.onNext(Event(
                        Event.Key.ROUTING_WAYPOINT_REACHED, mutableMapOf(
                            Pair("wayPoint", weightedIdx),
                            Pair(
                                "active",
                                wpReachedActive?.let { waypoint ->
                                    prov.isInsideIndoorMapBounds(waypoint.location)
                                } ?: false
                            )
                        )
                    ))
                }
            }
        }

    /**
     * Variable holding index offsets of multi leg route of current navigation session.
     * Index offsets are initialized as '-1' to indicate that there is no active navigation.
     *
     * @see activeRouteSegmentProperty for custom delegate
     */
    private var activeRouteSegment by activeRouteSegmentProperty

    /**
     * Flag indicating active navigation.
     * Will be @true upon [Navigator.start] and @false on [Navigator.stop].
     */
    var active = false

    /**
     * Job cancelled when navigation stops.
     */
    private var navigationJob: Job? = null

    /**
     * Observer passed to [start], removed again in [stop] or by the next [start].
     */
    private var startObserver: Observer<Event>? = null

    /**
     * mutableSetOf keeps insertion order and ignores duplicates, so an observer added twice is
     * notified once.
     */
    private val observers = mutableSetOf<Observer<Event>>()
    private val userPositionCallbacks = mutableSetOf<(UserPosition) -> Unit>()
    private val positionController: SavingPositionController =
        SavingPositionController(NavigationUpdater(), Cps.UpdateSpeed.FASTER)

    /**
     * Listener to updating navigation progress of the engine.
     */
    private val segmentChangeListener = { change: Pair<Int, Int> ->
        setActiveRouteSegment(change)
    }

    /**
     * Position callback forwarding position updates of the position controller
     * to the routing navigator.
     */
    private class NavigationUpdater() : IOnPositionCallback {
        override fun onFloorChanged(floor: Int) {
        }

        override fun bearingChanged(bearing: Double) {
        }

        override fun onDebuggableObject(debuggable: IDebuggable?) {
        }

        override fun relativeHeightChanged(relativeHeight: Double) {
        }

        override fun positionChanged(
            pos: LatLong?,
            bearing: Double,
            inaccuracy: Double,
            positionType: IOnPositionCallback.PositionType?
        ) {
            // A position goes to the routing navigator only once a floor is known and pos is not
            // null, which makes the pos!! below hold. The type is always IS_GPS_LOCATION, whatever
            // positionType says.
            positionController.latestFloor?.takeIf { pos != null }?.apply {
                val floor = this.toInt()
                RoutingNavigator.positionChanged(
                    UserPosition(
                        pos!!.latitude,
                        pos.longitude,
                        floor,
                        bearing,
                        inaccuracy,
                        UserPosition.Type.IS_GPS_LOCATION
                    ),
                    RouteEngine.multiroute
                )
            }
        }
    }

    private val navigationObserver = object : NavigationObserver {
        override fun onRerouting() {
            Timber.i("onRerouting")
            observers.forEach { it.onNext(Event(Event.Key.REROUTE_ISSUED, null)) }
        }

        override fun onRouteUpdate(route: Map<Int, List<IRouteNode>>, isMultiRoute: Boolean) {
            Timber.i("onRouteUpdate")
            if (isMultiRoute) {
                val waypoints = RouteEngine.instance?.routeToWaypoints(route)
                // Only the first key of the update is stored, taking the first entry of the
                // converted waypoints. The event below carries the main route's waypoints, not
                // this leg's.
                RouteEngine.multiroute[route.keys.first()] = waypoints!![0]
                val mainRoute = RouteEngine.instance?.routeToWaypoints(RoutingNavigator.route)
                for (observer in observers) {
                    observer.onNext(
                        Event(
                            Event.Key.MULTI_ROUTE_UPDATED,
                            mapOf(
                                "idx" to route.keys.first(),
                                "waypoints" to mainRoute
                            )
                        )
                    )
                }

            } else if (RoutingNavigator.waypoints != null) {
                // A single route is stored as leg 0 of multiroute.
                RouteEngine.multiroute[0] = RoutingNavigator.waypoints!!
                for (observer in observers) {
                    observer.onNext(
                        Event(
                            Event.Key.ROUTE_UPDATED,
                            Frontend.Route(RoutingNavigator.waypoints!!)
                        )
                    )
                }
            }
        }

        override fun onActiveSegmentChange(newValue: Pair<Int, Int>) {
            Timber.i("onActiveSegmentChange")
        }

        override fun onRoutingError(e: Throwable?) {
            Timber.i("onRoutingError")
        }
    }

    /**
     * Begins navigation for the given guide and registers the callbacks and position controller.
     *
     * @param context used for the [WorkerLauncher]
     */
    fun start(guideID: Int, context: Context, observer: Observer<Event>? = null) {
        Timber.i("Start navigation")
        RoutingNavigator.guideID = guideID
        // Guards against adding the observer twice when start is called again without stop.
        if (!RoutingNavigator.navigationObservers.contains(navigationObserver)) {
            RoutingNavigator.navigationObservers.add(navigationObserver)
        }
        RoutingNavigator.mapDataProvider = DratetroManager.getInstance().mapDataProvider

        RoutingNavigator.rateLimit(WorkerLauncher(context))

        // Each start adds another callback. Forwarding is gated on active, so callbacks still
        // attached after stop send nothing.
        RoutingNavigator.addUserPositionCallback { userPosition ->
            if (active) {
                // Notify registered UI components configured to receive position updates directly.
                userPositionCallbacks.forEach {
                    it.invoke(userPosition)
                }
            }
            if (active) {
                // Notify registered UI components configured to receive higher level events.
                observers.forEach {
                    it.onNext(
                        Event(
                            Event.Key.USER_POSITION_UPDATED,
                            mutableMapOf(
                                Pair("location", userPosition),
                                Pair("bearing", userPosition.bearing),
                                Pair("inaccuracy", userPosition.inaccuracy),
                                Pair("sticky", userPosition.sticky),
                                Pair("positionType", userPosition.type.ordinal)
                            )
                        )
                    )
                }
            }
        }
        // This routes segment changes into activeRouteSegment, whose afterChange sends
        // ROUTING_WAYPOINT_REACHED.
        RoutingNavigator.addActiveRouteSegmentCallback(segmentChangeListener)
        // The optional observer is added before active is set, so it gets the first position
        // forwarded after start.
        // A start without stop replaces the previous start's observer.
        startObserver?.let(observers::remove)
        startObserver = observer?.also { observers.add(it) }
        DratetroManager.getInstance().cps.registerPositionController(positionController)
        // Set last, so positions arriving while the controller registers are not forwarded yet.
        active = true
    }


    /**
     * Stops navigation, unregisters the callbacks and sets [active] to false.
     */
    fun stop() {
        Timber.i("Stop navigation")
        if (RoutingNavigator.navigationObservers.contains(navigationObserver)) {
            RoutingNavigator.navigationObservers.remove(navigationObserver)
        }
        // Removes only the observer passed to start. Observers added through addObserver stay
        // registered.
        startObserver?.let(observers::remove)
        startObserver = null
        active = false
        DratetroManager.getInstance().cps.unregisterPositionController(positionController)
        RoutingNavigator.removeActiveRouteSegmentCallback(segmentChangeListener)
        // The segment callback is removed first, so this reset cannot be overwritten by the
        // engine. The negative indices mark navigation as inactive.
        setActiveRouteSegment(-1 to -1)
        navigationJob?.cancel()
    }

    /**
     * Returns true only if the observer was not already registered.
     */
    fun addObserver(observer: Observer<Event>) = observers.add(observer)
    fun addObserver(observer: (UserPosition) -> Unit) = userPositionCallbacks.add(observer)
    fun removeObserver(observer: Observer<Event>) = observers.remove(observer)
    fun removeObserver(observer: (UserPosition) -> Unit) = userPositionCallbacks.remove(observer)
    fun addVisualMapPositionProvider(visualMapPosition: GetVisibleMapPosition) {
        RoutingNavigator.visibleMapPosition = visualMapPosition
    }
}
