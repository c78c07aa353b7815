/*
 * Keeps the map's user-location layer in step with the user's indoor position and decides whether
 * the map camera follows it. It is one shared instance: every getInstance call rebinds the
 * parameter and re-runs startup, which only proceeds once DratetroManager has a position.
 * Positions arrive from the core Navigator observer or, while that navigator is inactive, from the
 * CPS position callback. Both paths go through handlePosition, which moves the dot, applies the
 * follow modes and colours the dot. Follow modes, the moved-map flag and floor changes are set
 * from outside, and several changes are reported to the React side through the event bridge.
 */
package com.bririrex.components

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.LocationProvider
import com.dratetro.app.android.dratetro.core.RouteEngine
import com.dratetro.app.android.dratetro.core.Utils
import com.dratetro.base.data.Event
import com.dratetro.base.data.UserPosition
import com.dratetro.base.data.Waypoint
import com.dratetro.cps.Cps
import com.dratetro.cps.abstracts.SavingPositionController
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.routing.GetVisibleMapPosition
import com.dratetro.routing.Navigator
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableNativeMap
import com.bririrex.MapviewManager
import com.bririrex.R
import com.bririrex.util.LatLongUtils
import com.bririrex.util.PositionColorCalculator

import java.lang.ref.WeakReference

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

import net.mischneider.MSREventBridgeModule

import org.oscim.core.GeoPoint
import org.oscim.core.MapPosition
import org.oscim.renderer.LocationRenderer
import org.oscim.tiling.source.mapfile.Projection
import org.threeten.bp.Instant

/**
 * The constructor is private, so instances come only from the companion's getInstance.
 */
class UserLocationController private constructor(parameter: Parameter) : SavingPositionController(),
    GetVisibleMapPosition, LocationRenderer.Callback,
    IOnPositionCallback, LifecycleEventListener {


    /**
     * Startup input. A null manager leaves managerRef empty, which keeps the dot hidden. A given
     * position places the dot before any fix arrives.
     */
    data class Parameter(
        val manager: MapviewManager?,
        val map: org.oscim.map.Map,
        val position: LatLong?
    )

    private lateinit var parameter: Parameter
    private val userLocationLayer: UserLocationLayer
    /**
     * Held weakly so the shared instance does not keep the manager alive; get() yields null once
     * the manager is collected.
     */
    private val managerRef: WeakReference<MapviewManager>

    /**
     * Follow modes for camera rotation and position; handlePosition resolves each value anew for
     * every fix.
     */
    private var mapFollowsRotation: FollowLocationType
    private var mapFollowsPosition: FollowLocationType

    /**
     * Start time for the route-recalculation timeout checked in isRouteRecalculationDue.
     */
    private var lastUpdateTime: Instant

    private var previousStickyLocation: Double

    /**
     * Set when the user pans the map. Under AUTO it stops following until the user is back near
     * the map center.
     */
    private var userDidMoveMap = false

    private var animator: ValueAnimator? = null

    private var currentWaypointIndex = 0

    /**
     * Guards the one-time registration with the core Navigator, because initLocationLayer can run
     * on every getInstance call.
     */
    private var navigatorRegistered = false

    /**
     * Shader name handed to the location renderer in initLocationLayer.
     */
    private val shaderName = "location_3"
    private val bearingEnabled = true

    companion object : SingletonHolder<UserLocationController, Parameter>(::UserLocationController) {
        /**
         * Copies Navigator.Threshold.STICKY_LOCATION when the companion is initialised;
         * building-specific values written later by initLocationLayer do not change this copy.
         */
        private val stickyThreshold = Navigator.Threshold.STICKY_LOCATION

        /**
         * Distance to a segment's end below which getClosestLineSegment moves on to the next
         * segment.
         */
        const val DISTANCE_PROCEED_EARLY = 0.05f

        /**
         * Threshold chosen instead when the segment ends at the route's last waypoint.
         */
        const val DISTANCE_PROCEED_EARLY_DESTINATION = 3f

        private var autoLocationThreshold = 0.1
        /**
         * Public alias of autoLocationThreshold, the distance to the map center under which
         * handlePosition clears userDidMoveMap; it defaults to 0.1.
         */
        var AUTO_LOCATION_THRESHOLD_USER_MAPMOVEMENT: Double
            get() = autoLocationThreshold
            set(value) {
                autoLocationThreshold = value
            }

        override fun getInstance(arg: Parameter): UserLocationController {
            // The returned instance always gets the new parameter and re-runs startWithParameter.
            // A call with a new map or manager therefore retargets it, and startup is retried if
            // no position was available before.
            return super.getInstance(arg).apply { bindParameter(arg) }
        }

        /**
         * Finds the route segment nearest to currentPosition among the segments that start on
         * userFloor, and returns its endpoints, distance and waypoint indices. It returns null
         * when waypoints is null, has fewer than two entries, or no segment starts on that floor.
         */
        private fun getClosestLineSegment(
            currentPosition: LatLong,
            waypoints: List<Waypoint>?,
            userFloor: Int
        ): LineSegmentHelper? {
            var segmentIndex = -1
            var segmentDistance: Double = Double.MAX_VALUE

            waypoints?.let {
                // Visits each consecutive pair, so 3 waypoints give pairs 0–1 and 1–2. Only the
                // start waypoint's floor is checked, so a segment leading to another floor still
                // counts.
                for (idx in 0 until it.size - 1) {

                    if (it[idx].location.floor == userFloor) {
                        // distance from point to segment
                        val cutPoint = com.dratetro.cps.helper.LatLongUtils.nearestPointOnSegment(
                            LatLongUtils.fromLocation(it[idx].location),
                            LatLongUtils.fromLocation(it[idx + 1].location),
                            currentPosition
                        )
                        val distance = Utils.distance(cutPoint, currentPosition)

                        // Strict less-than keeps the earliest segment on ties, and negative
                        // distances are skipped.
                        if (distance >= 0 && distance < segmentDistance) {
                            segmentIndex = idx
                            segmentDistance = distance
                        }
                    }
                }
            }


            if (segmentIndex >= 0) {
                var pointA = LatLongUtils.fromLocation(waypoints!![segmentIndex].location)
                var pointB = LatLongUtils.fromLocation(waypoints[segmentIndex + 1].location)
                var distance = segmentDistance

                var idxA: Int = segmentIndex
                var idxB: Int = segmentIndex + 1

                // An identity check against the last element selects the larger destination
                // threshold.
                val targetDistanceThreshold = if (waypoints[segmentIndex + 1] === waypoints.last()) {
                    //bias for last segment
                    DISTANCE_PROCEED_EARLY_DESTINATION
                } else {
                    DISTANCE_PROCEED_EARLY
                }

                // Advances one segment when another segment follows and the user is already close
                // to this segment's end. Example: with 4 waypoints, nearest segment 1 and the user
                // 0.03 from waypoint 2, the result spans waypoints 2 and 3 with indices 2 and 3,
                // while distance stays that of segment 1.
                if (segmentIndex < waypoints.size - 2 && com.dratetro.cps.helper.LatLongUtils.distance(
                        pointB,
                        currentPosition
                    ) < targetDistanceThreshold
                ) {
                    pointA = LatLongUtils.fromLocation(waypoints[segmentIndex + 1].location)
                    pointB = LatLongUtils.fromLocation(waypoints[segmentIndex + 2].location)

                    idxA++
                    idxB++
                }

                return LineSegmentHelper(pointA!!, pointB!!, distance, idxA, idxB)
            }

            return null
        }

        /**
         * Moves the camera from the map's current position, so zoom and tilt are kept. The bearing
         * is negated before it is set. For that reason animateToLocation passes the negated map
         * bearing and the map keeps its rotation: map bearing 30 passes -30, which is set back to
         * 30.
         */
        private fun animateMapPosition(
            map: UserLocationController,
            latitude: Double,
            longitude: Double,
            bearing: Float
        ) {
            val pos = MapPosition()

            map.parameter.map.getMapPosition(
                map.parameter.map.animator().isActive(), pos
            )

            pos.setPosition(latitude, longitude)
            pos.setBearing(-bearing)

            map.parameter.map.animator().animateTo(pos)
        }
    }

    /**
     * All fields are assigned before startWithParameter, which reads userLocationLayer and
     * managerRef.
     */
    init {
        this.parameter = parameter
        userLocationLayer = UserLocationLayer(this, parameter.map)
        this.managerRef = WeakReference(parameter.manager)
        mapFollowsPosition = FollowLocationType.AUTO
        mapFollowsRotation = FollowLocationType.AUTO
        lastUpdateTime = Instant.now()
        previousStickyLocation = Navigator.Threshold.STICKY_LOCATION

        startWithParameter(parameter)
    }

    /**
     * A change over 0.3 and under 10, as measured by Utils.distance, is animated; anything else,
     * including a far first fix, jumps. The accuracy value is inaccuracy / 5 clamped to 0.1..5:
     * inaccuracy 2 gives 0.4, 30 gives 5, and 0.2 gives 0.1.
     */
    private fun updatePosition(latitude: Double, longitude: Double, inaccuracy: Double) {
        try {
            val currentGeoPoint = userLocationLayer.getPositionSync()
            val diff = Utils.distance(
                currentGeoPoint.getLongitude(),
                currentGeoPoint.getLatitude(),
                longitude,
                latitude
            )

            if (diff > 0.3 && diff < 10) {
                // The difference between the locations is acceptable, it can be animated;
                userLocationLayer.setPositionAnimated(
                    GeoPoint(latitude, longitude),
                    max(0.1, min(5.0, (inaccuracy / 5.0f)))
                )
            } else {
                userLocationLayer.setPosition(
                    GeoPoint(latitude, longitude),
                    max(0.1, min(5.0, (inaccuracy / 5.0f)))
                )

            }
        } catch (e: Exception) {
            // failures while updating the layer position are ignored
        }
    }

    /**
     * Does nothing, so the rotation-only follow case in handlePosition leaves the map as it is.
     */
    private fun applyRotation(bearing: Float) {
        // the map is not rotated here
    }

    /**
     * Centers on the point without changing the map's rotation, because animateMapPosition negates
     * the bearing passed here.
     */
    private fun animateToLocation(latitude: Double, longitude: Double) {
        this.animateToLocationAndBearing(
            latitude,
            longitude,
            -this.parameter.map.getMapPosition().getBearing()
        )
    }

    /**
     * Returns true only for a completed single route, after the ROUTE_RECALCULATION timeout since
     * lastUpdateTime, while the manager is inside the indoor map bounds. Multiple-route results
     * never qualify.
     */
    private fun isRouteRecalculationDue(): Boolean {
        if (RouteEngine.state == RouteEngine.State.COMPLETED) {
            if (RouteEngine.type == RouteEngine.Type.MULTIPLE) {
                return false
            }

            if (TimeOut.ROUTE_RECALCULATION.hasPassed(lastUpdateTime)) {
                managerRef.get()!!.let {
                    if (it.isInsideIndoorMapBounds) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Configures the layer and its renderer, adds the layer to the map once, applies the
     * building's route stickiness, and registers with the core Navigator once.
     */
    private fun initLocationLayer(position: LatLong?) {
        val dratetroManager = DratetroManager.getInstance()
        // Cleared so the dot stays hidden and following stays off until a real-world position is
        // known again.
        hadRealWorldPosition = false
        // A provisional value; updateUserLocationLayer, run right after this in
        // startWithParameter, recomputes isEnabled.
        userLocationLayer.isEnabled = LocationProvider.getInstance(dratetroManager.lifecycleController.activity!!).hasGNSS() != LocationProvider.LocationType.NONE

        userLocationLayer.setzIndex(100)
        position?.let {
            userLocationLayer.setPosition(position.latitude, position.longitude, 1.0)
        }

        userLocationLayer.locationRenderer?.setCallback(this)
        userLocationLayer.locationRenderer?.setShowAccuracyZoom(18)

        userLocationLayer.locationRenderer?.setShader(shaderName)
        userLocationLayer.minimalAnimationDuration = 750
        userLocationLayer.blueDotSize = 1.15f

        // disable the blue dot shadow
        userLocationLayer.locationRenderer?.setShowUserShadow(false)
        // Adds the layer only once, although startup can repeat.
        if (!parameter.map.layers().contains(userLocationLayer))
            parameter.map.layers().add(userLocationLayer)

        // use the route stickiness of the current building, if there is one
        dratetroManager.lifecycleController.activity?.let {
            // Overwrites the global sticky-location threshold only when the activity, the content
            // provider and a building ID convertible to Int are all present. Otherwise the earlier
            // value stays.
            GuideContentProvider
                .getInstance(it)
                ?.takeIf { dratetroManager.currentTag?.buildingID?.toInt() != null }
                ?.getRouteStickiness(dratetroManager.currentTag!!.buildingID!!.toInt())
                ?.toDouble()?.let { stickiness ->
                    Navigator.Threshold.STICKY_LOCATION = stickiness
                }
        }

        if (!navigatorRegistered) {
            navigatorRegistered = true
            com.dratetro.app.android.dratetro.core.Navigator.addVisualMapPositionProvider(this)
            // From here on, every navigator position goes through onPosition.
            com.dratetro.app.android.dratetro.core.Navigator.addObserver { position -> onPosition(position) }
        }
        parameter.map.getEventLayer().setFixOnCenter(false)
    }

    /**
     * Runs only when DratetroManager.getInstance() is non-null. It registers this object as the
     * CPS position callback at the faster update speed, which feeds positionChanged.
     */
    private fun registerPositionCallback() {
        DratetroManager.getInstance()?.let { manager ->
            setOnPositionCallback(this)
            setUpdateSpeed(Cps.UpdateSpeed.FASTER)
        }
    }

    /**
     * Entry point for positions from the core Navigator. After handling a position, it runs the
     * route recalculation check while routing is active.
     */
    private fun onPosition(position: UserPosition) {
        handlePosition(position)

        managerRef.get()?.let {
            if (it.isRoutingActive()) { // Routing is active
                isRouteRecalculationDue()
            }
        }
    }

    /**
     * Nothing is set up until DratetroManager has a position: no layer, no callbacks.
     */
    private fun startWithParameter(parameter: Parameter) {
        // Without a position this is a no-op, and the next getInstance call tries again.
        DratetroManager.getInstance().position?.let {
            latestPosition = it
            initLocationLayer(parameter.position)
            registerPositionCallback()
            updateUserLocationLayer()
        }

    }

    private fun disableLocationLayer() {
        userLocationLayer.isEnabled = false
    }

    /**
     * Replaces the parameter and retries startup; getInstance calls this on every access.
     */
    private fun bindParameter(parameter: Parameter) {
        this.parameter = parameter
        startWithParameter(parameter)
    }


    /**
     * Processes one position. It resets following where following can't apply, moves the dot,
     * decides camera following, updates the moved-map flag and the position type, and recolours
     * the dot.
     */
    private fun handlePosition(userPosition: UserPosition) {

        // Both follow modes become NO when there is no real-world position, no manager, or the
        // manager is outside the indoor bounds. The fields are set directly, so no follow-change
        // event is emitted.
        val manager = if (hadRealWorldPosition) managerRef.get() else null
        if (!hadRealWorldPosition ||
            manager == null ||
            !manager.isInsideIndoorMapBounds
        ) {
            // stop following the user without a real position or outside the indoor map bounds
            mapFollowsRotation = FollowLocationType.NO
            mapFollowsPosition = FollowLocationType.NO
        }

        updateUserLocationLayer() // update visibility and height of the location layer

        // Maps UserPosition.Type to the callback's PositionType by ordinal; an ordinal with no
        // counterpart gives null.
        val newPositionType = runCatching { IOnPositionCallback.PositionType.values()[userPosition.type.ordinal] }.getOrNull()
        val pos = userPosition

        updatePosition(pos.latitude, pos.longitude, pos.inaccuracy)

        // Check presets of mapFollowsPosition, mapFollowsRotation properties to get running the map positioning and rotation
        val mapPosition = MapPosition()
        // The map position is read before any new animation starts, so pixels measure the offset
        // from where the camera currently is.
        parameter.map.getMapPosition(parameter.map.animator().isActive, mapPosition)
        val pixelY = Projection.latitudeToPixelY(pos.latitude, mapPosition.zoomLevel)
        val pixelX = Projection.longitudeToPixelX(pos.longitude, mapPosition.zoomLevel)
        val pixelY2 = Projection.latitudeToPixelY(mapPosition.latitude, mapPosition.zoomLevel)
        val pixelX2 = Projection.longitudeToPixelX(mapPosition.longitude, mapPosition.zoomLevel)

        // Screen offset between the user and the map center at the current zoom; 3 px across and 4
        // px down gives 5.
        val pixels = sqrt((pixelY2-pixelY).pow(2) + (pixelX2-pixelX).pow(2)) // pixels
        fun isOnTheSameFloor() = managerRef.get()!!.getFloor() == DratetroManager.getInstance().getCurrentFloor()

        val shouldFollowRotationDebugLayer = when (mapFollowsRotation) {
            FollowLocationType.YES -> true
            // AUTO follows while the user has not moved the map. It also follows once the user
            // sits within 5 px of the center and the manager's floor equals DratetroManager's
            // current floor.
            FollowLocationType.AUTO -> (pixels <= 5 && isOnTheSameFloor()) || !userDidMoveMap
            FollowLocationType.NO -> false
        }

        val shouldFollowPositionDebugLayer = when (mapFollowsPosition) {
            FollowLocationType.YES -> true
            FollowLocationType.AUTO -> (pixels <= 5 && isOnTheSameFloor()) || !userDidMoveMap
            FollowLocationType.NO -> false
        }

        // If both apply, the map animates to the point with the device bearing. Rotation only
        // calls applyRotation, which has no effect. Position only keeps the map's rotation, and
        // neither just re-renders.
        if (shouldFollowPositionDebugLayer && shouldFollowRotationDebugLayer) {
            animateToLocationAndBearing(pos.latitude, pos.longitude, getRotation())
        } else if (shouldFollowRotationDebugLayer) {
            applyRotation(getRotation())
        } else if (shouldFollowPositionDebugLayer) {
            animateToLocation(pos.latitude, pos.longitude)
        } else {
            parameter.map.render()
        }

        // the user no longer counts as having moved the map once the position is near the map center
        if (Utils.distance(pos.longitude, pos.latitude, mapPosition.longitude, mapPosition.latitude) <= autoLocationThreshold) {
            // The threshold is autoLocationThreshold, and the center is the one read before this
            // fix's animation.
            userDidMoveMap = false
        }

        // On a change of type, entering the forced type restores the default animation duration.
        if (newPositionType != latestPositionType) {
            latestPositionType = newPositionType
            if (latestPositionType == IOnPositionCallback.PositionType.IS_FORCED_POSITION) {
                resetAnimationTime()
            }
        }

        // The dot's colour is derived from the full position on every fix.
        userLocationLayer.locationRenderer?.setColor(
            PositionColorCalculator.calculateColor(
                userPosition = userPosition,
                context = DratetroManager.getInstance().lifecycleController.activity!!
            )
        )
    }

    /**
     * Runs only inside the indoor map bounds and, while the core Navigator is active, only after a
     * real position. The animation is posted to the main looper, so it runs on the main thread
     * whatever thread calls this.
     */
    fun animateToLocationAndBearing(latitude: Double, longitude: Double, bearing: Float) {
        if ((com.dratetro.app.android.dratetro.core.Navigator.active && hadRealPosition()) || !com.dratetro.app.android.dratetro.core.Navigator.active) {
            managerRef.get()?.let { manager ->
                if (manager.isInsideIndoorMapBounds) {
                    Handler(Looper.getMainLooper()).post {
                        animateMapPosition(this@UserLocationController, latitude, longitude, bearing)
                    }
                }
            }
        }
    }


    /**
     * Stores the bearing that getRotation reports and that handlePosition uses when following.
     */
    override fun bearingChanged(bearing: Double) {
        latestBearing = bearing
    }


    fun changeAnimationTime(timeInMs: Long) {
        animator?.setDuration(timeInMs)
    }

    override fun getRotation(): Float {
        return latestBearing.toFloat()
    }

    @Deprecated(message = "Use property")
    fun getUserDidMoveTheMap(): Boolean {
        return userDidMoveMap
    }

    /**
     * Returns the dot's rendered position, which may lag the latest fix during an animation. It
     * adds the latest floor, which must be non-null, plus the bearing, inaccuracy and position
     * type.
     */
    override fun getVisibleMapPosition(): UserPosition {
        val visibleLatLon = userLocationLayer.getPositionSync()

        return UserPosition(
            visibleLatLon.getLatitude(),
            visibleLatLon.getLongitude(),
            latestFloor!!.toInt(),
            latestBearing,
            latestInaccuracy,
            latestPositionType.toType(),
            true
        )
    }

    override fun hasRotation(): Boolean {
        return true
    }

    override fun onDebuggableObject(iDebuggable: IDebuggable) {
    }

    override fun relativeHeightChanged(relativeHeight: Double) {}

    /**
     * A floor other than the user's last known floor hides the dot and turns off following in the
     * manager. The same floor re-evaluates visibility.
     */
    override fun onFloorChanged(floor: Int) {
        if (latestFloor != floor) {
            // don't show positions on different floors
            disableLocationLayer()
            managerRef.get()!!.setFollowUser(false)
        } else {
            updateUserLocationLayer()
        }
    }

    /**
     * Destroy also clears the position callback. Pause only unregisters from CPS, and resume
     * registers again.
     */
    override fun onHostDestroy() {
        setOnPositionCallback(null)
        DratetroManager.getInstance().cps.unregisterPositionController(this)
    }

    override fun onHostPause() {
        DratetroManager.getInstance().cps.unregisterPositionController(this)
    }

    /**
     * After resume the dot shows gray until the next handled position recolours it.
     */
    override fun onHostResume() {
        DratetroManager.getInstance().cps.registerPositionController(this)
        userLocationLayer.locationRenderer?.setColor(
            ContextCompat.getColor(
                DratetroManager.getInstance().lifecycleController.activity!!,
                R.color.gray
            )
        )
    }

    /**
     * Works like onFloorChanged but leaves the manager's follow setting alone.
     */
    fun onUserselectedFloor(floor: Int) {
        if (latestFloor != floor) {
            // don't show positions on different floors
            disableLocationLayer()
        } else {
            updateUserLocationLayer()
        }
    }

    /**
     * CPS callback. It is ignored while the core Navigator is active, since positions then arrive
     * through onPosition, and when the position type is null.
     */
    override fun positionChanged(
        latLong: LatLong,
        bearing: Double,
        inaccuracy: Double,
        positionType: IOnPositionCallback.PositionType?
    ) {
        if (com.dratetro.app.android.dratetro.core.Navigator.active || positionType == null) return
        handlePosition(
            UserPosition(
                latLong.latitude,
                latLong.longitude,
                latestFloor ?: 0,
                bearing,
                inaccuracy,
                UserPosition.Type.get(positionType.ordinal)
            )
        )
        // Event payload: {location: {latitude, longitude, floor}, bearing, sticky: false,
        // positionType: ordinal}. The floor defaults to 0 when unknown.
        val map = WritableNativeMap()
        val locationMap = WritableNativeMap()
        locationMap.putDouble("latitude", latLong.latitude)
        locationMap.putDouble("longitude", latLong.longitude)
        locationMap.putInt("floor", latestFloor ?: 0)
        map.putMap("location", locationMap)
        map.putDouble("bearing", bearing)
        map.putBoolean("sticky", false) // sticky
        map.putInt("positionType", positionType.ordinal)
        MSREventBridgeModule.emitEventContextReadonly(
            managerRef.get()!!.context,
            Event.Key.USER_POSITION_UPDATED.key, map
        )
    }

    /**
     * Called internally to reset animation to the default value
     */
    fun resetAnimationTime() {
        // 750 ms, the same value that initLocationLayer gives minimalAnimationDuration.
        animator?.setDuration(750)
    }

    //region Routing API
    fun resetCurrentWaypoint() {
        currentWaypointIndex = 0
    }
    //endregion

    fun setMapFollowsPosition(mapFollowsPosition: FollowLocationType) {
        // Repeated values are ignored, so the follow-changed event fires only on real changes. The
        // payload's newState is the enum name, for example "AUTO".
        if (this.mapFollowsPosition == mapFollowsPosition) return
        this.mapFollowsPosition = mapFollowsPosition
        val map = WritableNativeMap()
        map.putString("newState", mapFollowsPosition.name)
        MSREventBridgeModule.emitEventContextReadonly(
            managerRef.get()!!.context,
            Event.Key.MAP_FOLLOW_USER_CHANGED.key, map
        )
    }

    fun setMapFollowsRotation(mapFollowsRotation: FollowLocationType) {
        // Follows the same rule as setMapFollowsPosition, but is reported as a rotation-lock
        // change.
        if (this.mapFollowsRotation == mapFollowsRotation) return
        this.mapFollowsRotation = mapFollowsRotation
        val map = WritableNativeMap()
        map.putString("newState", mapFollowsRotation.name)
        MSREventBridgeModule.emitEventContextReadonly(
            managerRef.get()!!.context,
            Event.Key.MAP_ROTATION_LOCK_CHANGED.key, map
        )
    }

    /**
     * Moving the map switches both follow modes to NO, and clearing the flag restores AUTO.
     * fixOnCenter is set to the inverse of the flag.
     */
    fun setUserDidMoveTheMap(userDidMoveTheMap: Boolean) {
        userDidMoveMap = userDidMoveTheMap
        if (userDidMoveTheMap) {
            setMapFollowsPosition(FollowLocationType.NO)
            setMapFollowsRotation(FollowLocationType.NO)
        } else {
            setMapFollowsPosition(FollowLocationType.AUTO)
            setMapFollowsRotation(FollowLocationType.AUTO)
        }
        parameter.map.eventLayer.setFixOnCenter(!userDidMoveTheMap)
    }

    fun setUserFloor(floor: Int) {
        onUserselectedFloor(floor)
    }

    /**
     * Shows the dot only when the manager exists, displays the user's floor and is inside the
     * indoor bounds, and a real-world position has been seen.
     */
    fun updateUserLocationLayer() {
        val manager = managerRef.get()
        userLocationLayer.isEnabled =
            manager?.getFloor() == latestFloor && hadRealWorldPosition && manager != null && manager.isInsideIndoorMapBounds
        // Height is the floor clamped to -3..3, times 2.5: floor 5 gives 7.5, floor -1 gives -2.5,
        // and an unknown floor gives 0.
        userLocationLayer.locationRenderer?.setHeight(max(-3, min(3, latestFloor ?: 0)) * 2.5f)

    }

    /**
     * YES always follows, NO never follows, and AUTO is decided for each fix in handlePosition.
     */
    enum class FollowLocationType {
        YES,
        NO,
        AUTO
    }

    /**
     * Result of getClosestLineSegment: the segment endpoints, the distance to the nearest segment
     * found, and the route indices of both endpoints.
     */
    class LineSegmentHelper(
        var pointA: LatLong,
        var pointB: LatLong,
        var distance: Double,
        var routeIdxA: Int,
        var routeIdxB: Int
    )
}
