/*
 * Computes indoor routes and multi-stop tours through the shared Navigator router, and turns the
 * router's node lists into Waypoint lists for observers. The companion's SingletonHolder supplies
 * one RouteEngine. Its init installs the router, so Navigator.router stays null until the engine
 * is first created. Single routes run as coroutines on the default dispatcher and report through
 * RouteCalculatedCallback, while tours run through an Rx Observable built on
 * MultiDestinationRouter. Results, per-leg caches and the State and Type flags live in the
 * companion, so every caller and callback shares one routing state. Each route and multiRoute call
 * runs clearRoutes before starting.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import android.text.TextUtils

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.cache.DataHubRoutingController
import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Event
import com.dratetro.base.data.Location
import com.dratetro.base.data.Locations
import com.dratetro.base.data.Waypoint
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.RouteFlavor
import com.dratetro.routing.OnRouteIsPrepared
import com.dratetro.routing.Navigator
import com.dratetro.routing.Router

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.sqlcipher.database.SQLiteDatabase

import timber.log.Timber

@Keep
class RouteEngine private constructor(
    private val context: Context,
    private val database: SQLiteDatabase
) {

    /**
     * Coroutine of the latest single-route request. Each route overload replaces it, and
     * clearRoutes cancels it while it is unfinished, which makes RouteCalculatedCallback drop any
     * later result.
     */
    private var activeRoutingJob: Job? = null
    private val eventObservers: MutableList<io.reactivex.Observer<Event>> = arrayListOf()

    /**
     * Adapter that hands MultiDestinationRouter the user's current Locations. On every call it
     * asks the app's LocationProvider singleton, looked up with this engine's context.
     */
    private val locationProvider: com.dratetro.base.LocationProvider = object : com.dratetro.base.LocationProvider {
        override fun getLocation(): Locations? {
            return LocationProvider.getInstance(context).ofUser(true)
        }
    }
    /**
     * The SupervisorJob keeps the scope usable after one routing coroutine fails or is cancelled,
     * so later route calls can still launch in it.
     */
    private val routingCoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Installs the router into the global Navigator. Every routing call below goes through
     * Navigator.router with a safe call, so each one does nothing while it is null.
     */
    init {
        Navigator.router = (
            Router(
                DataHubRoutingController(
                    DataHub.getDataHub(
                        context
                    ).cacheDatabase
                )
            )
        )
    }

    /**
     * Reads the building (guide) ID of a tag from the Tag table. A null result makes the route
     * overloads throw before any state changes.
     */
    private fun getGuideID(tagID: String): Long? {
        return Cursors(
            Databases(database).query(
                Tables.Tag.tableName,
                arrayOf("building_id"),
                "id = @tid",
                arrayOf(tagID)
            )
        ).tryLong("building_id", true, true)
    }

    /**
     * Resets routing to idle: it drops the stored tour, disposes the tour subscriptions, cancels
     * an unfinished single-route job and sends ROUTING_CANCELED. It leaves multiroute and
     * multiRouteOfRouteNodes untouched; multiRoute and RouteCalculatedCallback clear those
     * themselves.
     */
    fun clearRoutes() {
        multiRouteAsIRouteNode = arrayListOf()
        // Disposes each tour subscription that multiRoute registered, so a running tour's emitter
        // no longer delivers events.
        routesDisposable.clear()
        activeRoutingJob?.let {
            if (!it.isCompleted) it.cancel()
        }
        eventObservers.forEach { it.onNext(Event(Event.Key.ROUTING_CANCELED)) }
        // STARTED and NONE are the idle values that a new request starts from.
        state = State.STARTED
        type = Type.NONE
    }

    /**
     * Reads the flavor selected by DratetroManager.routingFlavour from the Flavours table, limited
     * to one row. When no row matches, a built-in flavor is returned; for example, routingFlavour
     * 7 with no row 7 yields RouteFlavor(0, "Standard", null).
     */
    fun getActiveRouteFlavour(): RouteFlavor = with(database) {
        query(
            Tables.Route.Flavours.tableName,
            arrayOf("id", "name", "comment"),
            "id = @id",
            arrayOf(DratetroManager.getInstance().routingFlavour.toString()),
            null,
            null,
            null,
            "1"
        ).use {
            return@use if (it.moveToFirst()) {
                Cursors(it).run {
                    RouteFlavor(
                        getInt("id"),
                        getString("name"),
                        tryString("comment")
                    )
                }
            } else {
                RouteFlavor(0, "Standard", null)
            }
        }
    }

    /**
     * Lists the flavors usable in one building and puts the caller's name for the standard flavor
     * first, with id 0. requireAll is asked for both tables before the join runs.
     */
    fun getRouteFlavours(guideID: Long, standardName: String): List<RouteFlavor> {
        // check throws IllegalStateException when called on the main thread, because the queries
        // below block.
        check(Thread.currentThread() != Looper.getMainLooper().thread)
        val db = Databases(database)
        db.requireAll(true, Tables.Route.Flavours.tableName, Tables.Route.Edge.Flavor.tableName)

        Timber.d("Querying local cache for guide (%d)'s routing flavors.", guideID)
        // Edges carry flavor rows per building. Joining them to the flavor table and grouping by
        // flavor id yields each flavor used in the building once, however many edges carry it.
        val query = """
            SELECT
                rf.id,
                rf.name,
                rf.comment
            FROM ${Tables.Route.Flavours.tableName} AS rf
            INNER JOIN ${Tables.Route.Edge.Flavor.tableName} AS ehf ON (ehf.flavor_id = rf.id) 
            WHERE ehf.building_id = @gid
            GROUP BY rf.id;
            """.trimIndent()
        return database.rawQuery(query, arrayOf(guideID)).use {
            val cursors = Cursors(it)
            val result = generateSequence { if (cursors.moveToNext()) cursors else null }
                .map { c: Cursors ->
                    RouteFlavor(
                        c.getInt("id"), c.tryString("name")
                            ?: "", c.tryString("comment")
                    )
                }
                .toMutableList()
            // No flavor rows gives an empty list, without the standard entry. Otherwise, rows for
            // ids 2 and 5 give [0 standardName, 2, 5].
            return if (result.isEmpty()) return listOf()
            else {
                result.add(0, RouteFlavor(0, standardName, null))
                result
            }
        }
    }

    /**
     * Starts a tour calculation. Both per-leg maps are emptied first, so legs of an earlier tour
     * cannot mix with the new indices.
     */
    fun multiRoute(observer: io.reactivex.Observer<Event>, multiRouteID: Int, guideID: Int) {
        clearRoutes()
        multiroute.clear()
        multiRouteOfRouteNodes.clear()
        state = State.RUNNING
        type = Type.MULTIPLE
        // MultiDestinationRouter.subscribe runs on the calling thread, because no scheduler is
        // given. An error sets FAILED and is then replaced by an empty Observable, so the observer
        // receives onComplete, not onError, when a tour fails.
        Observable.create(
            MultiDestinationRouter(
                context,
                guideID,
                multiRouteID,
                getActiveRouteFlavour(),
                locationProvider
            ) { database }
        )
            .doOnSubscribe { routesDisposable.add(it) }
            .doOnDispose { observer.onNext(Event(Event.Key.ROUTING_CANCELED)) }
            .doOnComplete {
                state = State.COMPLETED
            }
            .doOnError { state = State.FAILED }
            .onErrorResumeNext(Observable.empty())
            .subscribe(observer)
    }

    /**
     * Asks the router to recalculate the tour segment at currentMultiRouteIndex from the user's
     * position, passing the current tour legs. It does not call clearRoutes, so only the legs
     * reported back overwrite their slots. A null userLocation or current tag throws here, after
     * RUNNING is set and ROUTE_UPDATED_INTERNALLY is sent.
     */
    fun recalculate(
        observer: io.reactivex.Observer<Event>,
        userLocation: Locations?,
        currentMultiRoute: List<List<IRouteNode>>,
        currentMultiRouteIndex: Int
    ) {
        // A provider rather than a handle, so RouteLegWrapper fetches the readable cache database
        // at each lookup.
        val provider: () -> SQLiteDatabase =
            { DataHub.getDataHub(context).cacheDatabase.readableDatabase }
        state = State.RUNNING
        observer.onNext(Event(Event.Key.ROUTE_UPDATED_INTERNALLY))
        Navigator.router?.recalculateSegment(
            userLocation!!,
            DratetroManager.getInstance().currentTag!!.buildingID.toInt(),
            Navigator.routingFlavor,
            currentMultiRouteIndex,
            currentMultiRoute,
            object : OnRouteIsPrepared.OnMultiRouteIsPrepared {
                override fun onIntermediateIsPrepared(
                    multiDestinationRouteIndex: Int,
                    subRoute: List<IRouteNode>?
                ) {

                    // Waypoints carry the leg index, so the multiroute key and each Waypoint's
                    // index agree.
                    val waypoints = RouteLegWrapper(provider)
                        .toWaypoints(subRoute, multiDestinationRouteIndex)

                    // Each reported leg overwrites its slot. Slots the router does not report keep
                    // their earlier values.
                    multiroute[multiDestinationRouteIndex] = waypoints
                    if(subRoute != null) {
                        multiRouteOfRouteNodes[multiDestinationRouteIndex] = subRoute;
                    }
                    observer.onNext(
                        Event(
                            Event.Key.MULTI_ROUTE_CALCULATED_INTERNAL,
                            mapOf("idx" to multiDestinationRouteIndex)
                        )
                    )
                }

                // A null throwable only sets FAILED; the observer then receives neither onError
                // nor onComplete.
                override fun onMultiRouteFailed(e: Throwable?) {
                    state = State.FAILED
                    e?.let(observer::onError)
                }

                // The full tour replaces the stored one. Every leg is converted again here,
                // including legs already converted in onIntermediateIsPrepared.
                override fun onMultiRouteIsPrepared(multiRoute: List<List<IRouteNode>?>) {
                    multiRouteAsIRouteNode = multiRoute as List<List<IRouteNode>>

                    val multiWaypointRoute = RouteLegWrapper(provider).apply(multiRoute)
                    state = State.COMPLETED
                    // The payload maps each leg's position to its waypoints; for example, a
                    // three-leg tour gives keys 0, 1 and 2.
                    observer.onNext(
                        Event(
                            Event.Key.MULTI_ROUTE_UPDATED,
                            multiWaypointRoute.mapIndexed { idx: Int, waypoints: List<Waypoint> -> idx to waypoints }
                                .toMap()
                        )
                    )
                    observer.onComplete()
                }
            }
        )
    }

    /**
     * Routes between two tags of the same building. Validation runs on the caller's thread. An
     * origin tag without a building also fails the equality check, because null never equals the
     * destination's ID.
     */
    fun route(observer: io.reactivex.Observer<Event>, originTag: String, destinationTag: String) {
        require(!TextUtils.isEmpty(originTag)) { "The origin must not be empty." }
        require(!TextUtils.isEmpty(destinationTag)) { "The destination must not be." }
        val guideID =
            checkNotNull(getGuideID(destinationTag)) { "The destination Tag must have a Guide" }
        require(guideID == getGuideID(originTag)) { "Origin and destination must be in the same Guide" }

        clearRoutes()
        state = State.RUNNING
        type = Type.SINGLE

        // The router call runs inside the coroutine. A throw there sets FAILED and reaches the
        // observer through onError. A result arrives through RouteCalculatedCallback, which is
        // bound to this coroutine's scope.
        activeRoutingJob = routingCoroutineScope.launch {
            try {
                Navigator.router
                    ?.calculate(
                        guideID.toInt(),
                        originTag,
                        destinationTag,
                        getActiveRouteFlavour(),
                        RouteCalculatedCallback(this, database, observer)
                    )
            } catch (e: Throwable) {
                state = State.FAILED
                Timber.w(e, "Failed to route from %s to %s", originTag, destinationTag)
                observer.onError(e)
            }
        }

    }

    /**
     * Converts the legs in the map's iteration order. Indices come from list position, not from
     * map keys, so keys 2 and 5 become legs with index 0 and 1.
     */
    fun routeToWaypoints(route: Map<Int, List<IRouteNode>>): List<List<Waypoint>> {
        val provider: () -> SQLiteDatabase =
            { DataHub.getDataHub(context).cacheDatabase.readableDatabase }
        val rl = RouteLegWrapper(provider)
        return rl.apply(route.values.toList())
    }

    /**
     * Routes from a position to a tag. Inside the indoor map's bounding box the router starts from
     * the coordinates. Outside it, the router starts from the user's current tag, or from the
     * destination tag's parent_id when there is no current tag.
     */
    fun route(observer: io.reactivex.Observer<Event>, origin: Location, destinationTag: String) {
        require(!TextUtils.isEmpty(destinationTag)) { "The destination must not be empty." }
        Timber.i("Calculating route from %s to %s.", origin, destinationTag)
        val guideID =
            checkNotNull(getGuideID(destinationTag)) { "The destination Tag must have a Guide" }
        val manager = checkNotNull(
            DratetroManager.getInstance()
        ) { "DratetroManager must be present" }
        clearRoutes()
        state = State.RUNNING
        type = Type.SINGLE
        activeRoutingJob = routingCoroutineScope.launch {
            try {
                val c = RouteCalculatedCallback(this, database, observer)
                val indoorBounds = manager.mapDataProvider.mapBoundingBox
                if (indoorBounds.contains(origin)) {
                    Navigator.router?.calculate(
                        guideID.toInt(),
                        origin,
                        destinationTag,
                        getActiveRouteFlavour(),
                        c
                    )
                } else {
                    val tag = manager.currentTag
                    /*
                     * Use the Tag in which the user currently is when the current location is not
                     * in the maps bounding box.
                     */
                    val tagID = tag?.tagID
                        ?: Databases(database).singleStringValue(
                            Tables.Tag.tableName, "parent_id", "id = @tid",
                            destinationTag
                        )
                    // A null tag ID throws here and is reported like any router failure, through
                    // FAILED and onError.
                    Navigator.router
                        ?.calculate(guideID.toInt(), tagID!!, destinationTag, getActiveRouteFlavour(), c)
                }
            } catch (e: Throwable) {
                state = State.FAILED
                Timber.e(e, "Failed to calculate route from %s to %s", origin, destinationTag)
                observer.onError(e)
            }
        }

    }

    /**
     * Routes between two positions in a given building; sameness is decided by Location equality.
     * Outside the indoor map bounds, when a current tag is known, that tag's ID replaces the
     * origin position.
     */
    fun route(
        observer: io.reactivex.Observer<Event>,
        origin: Location,
        destination: Location,
        guideID: Long
    ) {
        require(origin != destination) { "Origin and destination must not be the same" }
        Timber.i("Calculating route from %s to %s.", origin, destination)
        clearRoutes()
        state = State.RUNNING
        type = Type.SINGLE
        activeRoutingJob = routingCoroutineScope.launch {
            try {
                val c = RouteCalculatedCallback(this, database, observer)
                // origin and destination are different
                if (!DratetroManager.getInstance().mapDataProvider.isInsideIndoorMapBounds && DratetroManager.getInstance().currentTag != null) {
                    Navigator.router
                        ?.calculate(
                            guideID.toInt(),
                            DratetroManager.getInstance().currentTag?.tagID!!,
                            destination,
                            getActiveRouteFlavour(),
                            c
                        )
                } else {
                    Navigator.router?.calculate(
                        guideID.toInt(),
                        origin,
                        destination,
                        getActiveRouteFlavour(),
                        c
                    )
                }
            } catch (e: Throwable) {
                state = State.FAILED
                Timber.e(e, "Failed to calculate route from %s to %s", origin, destination)
                observer.onError(e)
            }
        }

    }

    /**
     * Turns router node lists into Waypoint lists. It implements the Rx Function type, so a whole
     * tour converts through apply. The database provider is invoked once for each node's lookup.
     */
    private class RouteLegWrapper(
        private val database: () -> SQLiteDatabase
    ) : Function<List<List<IRouteNode>>, List<List<Waypoint>>> {

        override fun apply(tour: List<List<IRouteNode>>): List<List<Waypoint>> {
            return tour.mapIndexed { idx, leg -> toWaypoints(leg, idx) }
        }

        /**
         * A null leg throws at leg!!. The floor carries forward: a node without a floor takes the
         * last floor seen, starting at 0, so floors 2, null, 3 become 2, 2, 3.
         */
        fun toWaypoints(leg: List<IRouteNode>?, index: Int): List<Waypoint> {
            val legWaypoints = mutableListOf<Waypoint>()
            var floor = 0
            for (iRouteNode in leg!!) {
                floor = iRouteNode.floor?.toInt() ?: floor
                val tagID = iRouteNode.tag
                val sourceNodeID = iRouteNode.id
                val location = Location(iRouteNode.coordinates, iRouteNode.floor?.toInt() ?: floor)
                val distance = iRouteNode.distance
                val translationRadius: Double = iRouteNode.transitionRadius
                // The description is the displayname of the tag details row whose node_id matches
                // the node, or an empty string when there is no such row.
                val description =
                    Databases(database.invoke()).singleStringValue(
                        Tables.Tag.Details.tableName,
                        "displayname",
                        "node_id = @tid",
                        iRouteNode.id.toString()
                    ) ?: ""
                val wp = Waypoint(
                    tagID,
                    sourceNodeID,
                    index,
                    location,
                    distance,
                    description,
                    iRouteNode.angle,
                    iRouteNode.transitionType,
                    translationRadius,
                    iRouteNode.isStairs,
                    iRouteNode.isElevator,
                    iRouteNode.isEscalator,
                    iRouteNode.isHill,
                    iRouteNode.intermediateDestination,
                    iRouteNode.visibleForBLE,
                    iRouteNode.landmark,
                    iRouteNode.isVirtual
                )
                legWaypoints.add(wp)
            }
            return legWaypoints
        }
    }

    /**
     * Receives single-route results. Results are handled only while the launching coroutine is
     * active; once clearRoutes cancels it or it has finished, they are dropped.
     */
    private class RouteCalculatedCallback(
        private val coroutineScope: CoroutineScope,
        private val database: SQLiteDatabase,
        private val observer: io.reactivex.Observer<Event>
    ) : OnRouteIsPrepared {

        override fun showLoadingInformation() {
            observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
        }

        /**
         * Sets the shared FAILED state. A null exception is replaced by a generic Throwable, so
         * the observer still receives onError.
         */
        override fun onRouteFailed(exception: Throwable?) {
            state = State.FAILED
            observer.onError(exception ?: Throwable("Failed"))
        }

        /**
         * This callback ignores location display requests.
         */
        override fun onShowLocation(
            location: Coordinates?,
            floorID: Int,
            onlySearchedAccessPoints: Boolean
        ) {
        }

        override fun onHideLocation() {
        }

        override fun onPreparingRoute() {
            if (coroutineScope.isActive) {
                observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
            }
        }

        /**
         * Reads each node's tag details within the current tag's building and builds waypoints
         * that all have leg index 0. It then stores the route as leg 0 and hands the nodes to
         * Navigator. A missing current tag or a node without a floor throws.
         */
        override fun onRouteIsPrepared(
            waypoints: List<Waypoint>?,
            iRouteNodes: List<IRouteNode>?
        ) {
            if (coroutineScope.isActive) {
                val buildingId = DratetroManager.getInstance().currentTag!!.buildingID.toString()
                val nodeDetails = iRouteNodes?.map { node ->
                    Databases(database).query(
                        Tables.Tag.Details.tableName, arrayOf(
                            "id",
                            "displayname"
                        ),
                        "node_id = @nid AND building_id = @gid",
                        arrayOf(node.id.toString(), buildingId)
                    ).use {
                        val cursors = Cursors(it)
                        val nID = cursors.tryString("id", true)
                        val usersDescription =
                            cursors.tryString("displayname")
                        Waypoint(
                            nID,
                            node.id,
                            0,
                            Location(node.coordinates, node.floor!!),
                            node.distance,
                            usersDescription,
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
                    }
                } ?: emptyList()

                // With a stored tour, this route replaces the tour's first leg. Without one,
                // leftover legs of an earlier tour are dropped, so leg 0 becomes the only entry.
                if(iRouteNodes != null) {
                    if(multiRouteAsIRouteNode.isNotEmpty()) {
                        (multiRouteAsIRouteNode as MutableList)[0] = iRouteNodes
                    } else {
                        // Without a tour this route is the only leg: a cancelled tour's legs go.
                        multiroute.clear()
                        multiRouteOfRouteNodes.clear()
                    }
                }

                // The companion's route getter reads this slot.
                multiroute[0] = nodeDetails

                if(iRouteNodes != null) {
                    multiRouteOfRouteNodes[0] = iRouteNodes.toList()
                    // The whole map goes to Navigator, with a stored tour's other legs.
                    Navigator.setRoute(multiRouteOfRouteNodes)
                }

                // An empty or null node list produces ROUTE_ERROR and FAILED. The observer is
                // completed in either case.
                observer.onNext(
                    Event(
                        if (nodeDetails.isEmpty())
                            Event.Key.ROUTE_ERROR
                        else
                            Event.Key.ROUTE_CALCULATED,
                        Frontend.Route(nodeDetails)
                    )
                )
                state = if (nodeDetails.isEmpty()) State.FAILED else State.COMPLETED
                observer.onComplete()
            }
        }

        /**
         * The leg index is ignored, so every result lands in leg 0.
         */
        override fun onRouteIsPrepared(
            waypoints: List<Waypoint>?,
            iRouteNodes: List<IRouteNode>?,
            multiDestinationRouteIndex: Int
        ) {
            onRouteIsPrepared(waypoints, iRouteNodes)
        }
    }

    /**
     * Feeds the events of one tour calculation into an Rx emitter. By default the database
     * provider returns DataHub's readable cache database.
     */
    @VisibleForTesting
    class MultiDestinationRouter(
        private val context: Context,
        private val guideID: Int,
        private val multiRouteID: Int,
        private val routeFlavour: RouteFlavor,
        private val locationProvider: com.dratetro.base.LocationProvider,
        private val database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.readableDatabase
        }
    ) : ObservableOnSubscribe<Event> {

        // Reads the tour's resumable flag, which is false when there is no row or value. It sends
        // ROUTE_CALCULATING with the tour ID, then starts the router with the current user
        // location. Leg results arrive through the callback and fill the shared per-leg maps.
        override fun subscribe(emitter: ObservableEmitter<Event>) {
            Timber.i("Calculating Tour (%d) for %s.", multiRouteID, routeFlavour.name)
            val resumable = Databases(database.invoke()).singleBooleanValue(
                Tables.MultiRoute.tableName,
                "resumable",
                "id = @route_id",
                multiRouteID.toString()
            ) ?: false

            val callback = object : OnRouteIsPrepared.OnMultiRouteIsPrepared {
                // Each leg is stored under its index, as waypoints and as a node copy, before the
                // index-only event goes out. Listeners can therefore read multiroute[idx] when the
                // event arrives.
                override fun onIntermediateIsPrepared(
                    multiDestinationRouteIndex: Int,
                    subRoute: List<IRouteNode>?
                ) {
                    val waypoints = RouteLegWrapper(database)
                        .toWaypoints(subRoute, multiDestinationRouteIndex)
                    multiroute[multiDestinationRouteIndex] = waypoints
                    if(subRoute != null) {
                        multiRouteOfRouteNodes[multiDestinationRouteIndex] = subRoute.toList();

                    }

                    emitter.onNext(
                        Event(
                            Event.Key.MULTI_ROUTE_CALCULATED_INTERNAL,
                            mapOf("idx" to multiDestinationRouteIndex)
                        )
                    )
                }

                // ROUTE_ERROR goes out first. tryOnError then delivers the error only while the
                // stream is not disposed, instead of passing it to the global error handler.
                override fun onMultiRouteFailed(e: Throwable?) {
                    Timber.tag(
                        RouteEngine::class.java.simpleName
                    ).e(e, "Failed to calculate tour")
                    emitter.onNext(Event(Event.Key.ROUTE_ERROR))
                    e?.let(emitter::tryOnError)
                }

                // Navigator receives the node map collected from the intermediate legs. The full
                // tour is then stored, converted and sent as MULTI_ROUTE_CALCULATED before the
                // emitter completes.
                override fun onMultiRouteIsPrepared(multiRoute: List<List<IRouteNode>?>) {
                    Navigator.setMultiRoute(multiRouteOfRouteNodes)
                    multiRouteAsIRouteNode = multiRoute as List<List<IRouteNode>>

                    val multiWaypointRoute = RouteLegWrapper(database).apply(multiRoute)
                    emitter.onNext(
                        Event(
                            Event.Key.MULTI_ROUTE_CALCULATED,
                            multiWaypointRoute.mapIndexed { idx: Int, waypoints: List<Waypoint> -> idx to waypoints }
                                .toMap()
                        )
                    )
                    emitter.onComplete()
                }
            }
            emitter.onNext(Event(Event.Key.ROUTE_CALCULATING, "tourID" to multiRouteID))
            Navigator.router?.calculate(
                guideID, multiRouteID,
                locationProvider.getLocation(), routeFlavour, resumable,
                callback
            )
        }
    }

    /**
     * SINGLE is set by the route overloads, MULTIPLE by multiRoute, and NONE by clearRoutes.
     */
    enum class Type {
        NONE, SINGLE, MULTIPLE
    }

    /**
     * STARTED is the idle value set by clearRoutes. RUNNING holds while a calculation is pending,
     * and COMPLETED or FAILED records the outcome.
     */
    enum class State {
        STARTED, RUNNING, COMPLETED, FAILED
    }

    data class CreationParameter(val context: Context, val database: SQLiteDatabase)

    /**
     * Holds the singleton and the routing state that the engine's methods and the nested callbacks
     * share.
     */
    companion object : SingletonHolder<RouteEngine, CreationParameter>(
        { RouteEngine(it.context, it.database) }
    ) {
        // Raw legs of the last prepared tour. RouteCalculatedCallback replaces leg 0 when a single
        // route arrives while a tour is stored.
        var multiRouteAsIRouteNode: List<List<IRouteNode>> = arrayListOf()

        // Node lists per leg index. Router callbacks, including those reached from
        // Default-dispatcher coroutines, write to it while other threads read it.
        var multiRouteOfRouteNodes: MutableMap<Int, List<IRouteNode>> =
            ConcurrentHashMap<Int, List<IRouteNode>>()

        // Waypoints per leg index. Entry 0 holds either the single route or the first tour leg.
        var multiroute: MutableMap<Int, List<Waypoint>> = ConcurrentHashMap()
        val routesDisposable = CompositeDisposable()
        // Leg 0 wrapped as a Frontend.Route, or null when no leg 0 is stored.
        val route: Frontend.Route?
            get() {
                return multiroute[0]?.let {
                    return Frontend.Route(it)
                }
            }

        var state: State = State.STARTED
        var type: Type = Type.NONE

        // The default database is fetched from DataHub only when the caller passes none. Both
        // values go into the CreationParameter handed to the SingletonHolder.
        fun getInstance(
            context: Context,
            database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
        ): RouteEngine {
            return getInstance(CreationParameter(context, database))
        }
    }
}
