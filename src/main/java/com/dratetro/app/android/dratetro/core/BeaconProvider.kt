/*
 * Scans for beacons through the application-wide AltBeacon BeaconManager, resolves each detected
 * beacon to a guide, and hands guides that are due for a notification to an observer. Data flows
 * from BleScanner through Beacon2GuideMapper and then through TimeFilter, a presence filter and
 * NotificationLogger. Beacon2GuideMapper asks GuideBeaconCacheProvider first and
 * CachingBackendProvider only when the cache gives nothing. All stages share the SQLCipher cache
 * database, and most of them create the tables they touch on demand. The beacon cache table is
 * read by GuideBeaconCacheProvider and TimeFilter, and written by TimeFilter,
 * CachingBackendProvider and CacheMaintainer. The metadata table is written by NotificationLogger
 * and read by TimeFilter. updateCache runs CacheMaintainer on its own to copy the beacons stored
 * with guide data into the beacon cache.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import android.os.RemoteException

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Locations
import com.dratetro.cps.helper.LatLong
import com.google.common.base.Optional

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.logging.LogManager
import org.altbeacon.beacon.powersave.BackgroundPowerSaver
import org.altbeacon.beacon.startup.BootstrapNotifier
import org.altbeacon.beacon.startup.RegionBootstrap
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit

import retrofit2.Response

import timber.log.Timber

/**
 * Wrapper for [BeaconManager] that provides an infinitely running [Observable] for detecting
 * beacons as well as other functions related to beacon management and caching.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
internal class BeaconProvider(private val context: Context) {

    /**
     * [ObservableOnSubscribe] that ranges beacons with a [BeaconManager] and passes the
     * detected beacons on to the subscribed [ObservableEmitter].
     */
    private class BleScanner(private val context: Context)
        : ObservableOnSubscribe<Backend.Beacon>, BootstrapNotifier, RangeNotifier, BeaconConsumer {

        /**
         * Assigned in subscribe before bind is called, so the ranging callbacks that bind
         * eventually triggers find it set.
         */
        private lateinit var observer: ObservableEmitter<Backend.Beacon>

        private var rangingBusy: Boolean = false
        /**
         * Null until the first batch has been emitted. After that it holds the moment of the last
         * emission and gates the next one through GUIDE_BLE_LOOKUP.
         */
        private var lastLookupTime: Instant? = null
        /**
         * A copy of the last emitted batch. The comparison in didRangeBeaconsInRegion calls equals
         * on the incoming collection, so the result depends on that collection's type and element
         * order.
         */
        private val lastBeacons: MutableCollection<Beacon> = mutableListOf()

        /**
         * Built before region and regionBootstrap because Kotlin initialises properties in
         * declaration order. The manager is shared by the whole application, so this configuration
         * applies to every user of it.
         */
        private val beaconManager: BeaconManager = configureBeaconManager()
        /**
         * Kept for the scanner's lifetime. Constructing it lets AltBeacon switch scan modes as the
         * application moves between foreground and background.
         */
        private val powerSaver = BackgroundPowerSaver(context)
        /**
         * Only the configured UUID is fixed. The null second and third identifiers leave major and
         * minor open, so any beacon with that UUID is in the region.
         */
        private val region = Region(
                "dratetro",
                Identifier.fromUuid(UUID.fromString(context.getString(R.string.conf_beaconscanner_uuid))),
                null, null)
        /**
         * The bootstrap is constructed together with the scanner and calls back into
         * didEnterRegion. Region monitoring therefore does not wait for subscribe.
         */
        private val regionBootstrap = RegionBootstrap(this, region)

        /**
         * Both values come from resources, in different units. The scan period is already in
         * milliseconds. The interval is in seconds, so a resource value of 30 becomes 30000 ms
         * between foreground scans. The background between-scan period is not set here.
         */
        private fun configureBeaconManager(): BeaconManager {
            BeaconManager.setDebug(false)
            LogManager.setVerboseLoggingEnabled(false)
            val scanPeriodMillis = context.resources.getInteger(R.integer.conf_beaconscanner_scanperiod).toLong()
            val scanInterval = Duration.of(context.resources.getInteger(R.integer.conf_beaconscanner_scaninterval).toLong(), ChronoUnit.SECONDS)
            return BeaconManager.getInstanceForApplication(context).apply {
                // Clearing first leaves the configured layout as the only parser. Beacon frames
                // that do not match it are never reported.
                beaconParsers.clear()
                beaconParsers.add(BeaconParser().setBeaconLayout(context.getString(R.string.conf_beaconscanner_ibeaconlayout)))
                setBackgroundMode(true)
                foregroundScanPeriod = scanPeriodMillis
                backgroundScanPeriod = scanPeriodMillis
                foregroundBetweenScanPeriod = scanInterval.toMillis()
                updateScanPeriods()
            }
        }

        /**
         * Region state changes are not used; ranging is started from onBeaconServiceConnect and
         * didEnterRegion instead.
         */
        override fun didDetermineStateForRegion(p0: Int, p1: Region?) = Unit

        override fun unbindService(connection: ServiceConnection) = context.unbindService(connection)

        /**
         * The !! turns a null intent into a NullPointerException instead of passing it to the
         * platform.
         */
        override fun bindService(intent: Intent?, connection: ServiceConnection, flags: Int): Boolean {
            return context.bindService(intent!!, connection, flags)
        }

        override fun getApplicationContext(): Context = context.applicationContext

        /**
         * The contains check keeps a reconnect from adding this notifier a second time. A second
         * registration would deliver and emit every ranged batch twice.
         */
        override fun onBeaconServiceConnect() {
            try {
                if (!beaconManager.rangingNotifiers.contains(this)) beaconManager.addRangeNotifier(this)
                beaconManager.startRangingBeaconsInRegion(region)
            } catch (e: RemoteException) {
                Timber.e(e, "Failed to start beacon ranging after service connected")
            }
        }

        override fun didExitRegion(p0: Region?) = Unit

        /**
         * A batch is emitted only when it is non-empty, ranging is not busy, it differs from the
         * previous batch and GUIDE_BLE_LOOKUP has elapsed since the last emission. Example: a
         * batch of beacons A and B is emitted, and then A and B are ranged again; equals holds, so
         * the batch is ignored. A later batch A, B and C arrives once the timeout has passed and
         * gives three onNext calls.
         */
        override fun didRangeBeaconsInRegion(collection: Collection<Beacon>, region: Region?) {
            Timber.v("Successfully ranged ${collection.size} beacon(s)")
            if (!collection.isEmpty() &&
                    !rangingBusy &&
                    collection != lastBeacons &&
                    TimeOut.GUIDE_BLE_LOOKUP.hasPassed(lastLookupTime)) {
                // The timestamp and the copy are updated before emitting, so the next range
                // callback is already compared against this batch.
                lastLookupTime = Instant.now()
                lastBeacons.clear()
                lastBeacons.addAll(collection)
                // The first identifier is passed on as text, while the second and third are parsed
                // as decimal Longs; a non-numeric value throws inside this callback.
                collection.forEach { observer.onNext(Backend.Beacon(it.id1.toString(), it.id2.toString().toLong(), it.id3.toString().toLong())) }
            } else Timber.v("Ignoring beacons [%s] as %s.",
                    collection.joinToString(prefix = "'", postfix = "'"),
                    when {
                        collection.isEmpty() -> "it is empty"
                        // The reasons are checked in the same order as the condition above. A
                        // batch rejected only because rangingBusy is true falls through to the
                        // last branch.
                        collection == lastBeacons -> "it is the same as before"
                        !TimeOut.GUIDE_BLE_LOOKUP.hasPassed(lastLookupTime) -> "the last request was too recent"
                        else -> "something went wrong"
                    })
        }

        /**
         * Ranging starts for the region the bootstrap reports. Results arrive only through the
         * notifier that onBeaconServiceConnect registers.
         */
        override fun didEnterRegion(region: Region) {
            try {
                beaconManager.startRangingBeaconsInRegion(region)
            } catch (e: RemoteException) {
                Timber.w(e, "Failed to start beacon ranging after entering region")
            }
        }

        /**
         * The cancellable is set before bind, so disposing during binding still disables the
         * bootstrap and unbinds. Binding is what leads to onBeaconServiceConnect and the first
         * ranging results.
         */
        override fun subscribe(emitter: ObservableEmitter<Backend.Beacon>) {
            this.observer = emitter
            // Disposing releases the bootstrap and this consumer; the service stops with the last one.
            emitter.setCancellable {
                regionBootstrap.disable()
                beaconManager.removeRangeNotifier(this)
                beaconManager.unbind(this)
            }
            beaconManager.bind(this)
        }
    }

    /**
     * [Function] that pairs each [Backend.Beacon] with an [Optional] [Backend.GuideAbstract],
     * looked up in the cache first and requested from the backend otherwise.
     */
    @VisibleForTesting
    internal class Beacon2GuideMapper(
            private val context: Context,
            private val database: () -> SQLiteDatabase,
            private val location: Locations)
        : Function<
            Backend.Beacon,
            Pair<
                    Backend.Beacon,
                    Optional<Backend.GuideAbstract>>> {

        /**
         * Blocks the calling thread until the cache query, and possibly the backend request, has
         * finished. In startNotificationService this runs on the io scheduler, which also meets
         * GuideBeaconCacheProvider's requirement of not running on the main thread.
         */
        override fun apply(beacon: Backend.Beacon): Pair<Backend.Beacon, Optional<Backend.GuideAbstract>> {
            // The cache is asked first, and the backend is asked only when the cache completes
            // with no items at all. A cached row without a guide yields absent, so it never
            // reaches the backend. blockingFirst keeps only the first item, which is the nearest
            // cache hit. Errors and a backend answer without guides become absent so that the
            // endless beacon stream survives a failed lookup.
            return beacon to Observable
                    .create(GuideBeaconCacheProvider(database, beacon, location))
                    .switchIfEmpty(
                            Observable.create(CachingBackendProvider(context, beacon, location, database)))
                    .onErrorReturnItem(Optional.absent())
                    .blockingFirst(Optional.absent())
        }
    }

    /**
     * [Predicate] that decides whether a detection is allowed and logs the beacon detection.
     *
     * 1. Detections without a Guide are always allowed.
     * 2. Detections are allowed if no notification has been sent yet.
     * 3. A Guide other than the last detected one is allowed after [TimeOut.GUIDE_NOTIFICATION_DIFFERENT].
     * 4. The same Guide is allowed if it was not notified on the same day of the month or
     *    after [TimeOut.GUIDE_NOTIFICATION_SAME].
     */
    @VisibleForTesting
    internal class TimeFilter(
            private val database: () -> SQLiteDatabase,
            private val location: Locations)
        : Predicate<Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>> {

        /**
         * Reads the history first and only then records the current detection in the also block.
         * If the order were reversed, lastGuideScan would always be the present moment and the
         * same-guide wait would never pass.
         */
        override fun test(data: Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>): Boolean {
            val db = database()
            val dal = Databases(db)
            val beacon = data.first
            val optionalGuide = data.second

            /* Make sure that the temporary tables exist. */
            Tables.Guide.Beacon.Cache.create(db)
            Tables.Guide.Metadata.create(db)

            return when {
                optionalGuide.isPresent -> {
                    val guide = optionalGuide.get()

                    // Latest detection of any beacon that the cache links to this guide, taken
                    // from the detections that TimeFilter itself records.
                    val lastGuideScan = dal.singleStringValue(
                            table = Tables.Guide.Beacon.Cache.tableName,
                            column = "detection_time",
                            selection = "guide_id = @gid",
                            selectionArgs = guide.guideID.toString(),
                            orderBy = "detection_time DESC"
                    )?.let { Instants.parse(it) }

                    /* Last notification for any guide. */
                    val lastNotification = dal.singleStringValue(
                            table = Tables.Guide.Metadata.tableName,
                            column = "notification_time",
                            selectionArgs = emptyArray(),
                            orderBy = "notification_time DESC"
                    )?.let { Instants.parse(it) }

                    /* Last notification for same guide. */
                    val lastSameNotification = dal.singleStringValue(
                            table = Tables.Guide.Metadata.tableName,
                            column = "notification_time",
                            selection = "building_id = @gid",
                            selectionArgs = guide.guideID.toString(),
                            orderBy = "notification_time DESC"
                    )?.let { Instants.parse(it) }

                    // The guide linked to the most recently detected beacon that has a guide. It
                    // is compared with the current guide to tell a change of building from a
                    // repeat.
                    val lastBuildingId = dal.singleIntValue(
                            table = Tables.Guide.Beacon.Cache.tableName,
                            column = "guide_id",
                            selection = "guide_id NOT NULL",
                            selectionArgs = emptyArray(),
                            orderBy = "detection_time DESC"
                    )

                    if (lastBuildingId == 0) throw IllegalStateException("Fix this")

                    // Example: the last notification was at 10:00, and the most recent linked
                    // detection belongs to guide 5. A detection of guide 7 passes only if
                    // GUIDE_NOTIFICATION_DIFFERENT has elapsed since 10:00. A detection of guide 5
                    // goes to the same-building branch.
                    when {
                        /* No notification has ever been sent. */
                        lastNotification == null -> true
                        /* It's a different building. */
                        lastBuildingId != guide.guideID ->
                            TimeOut.GUIDE_NOTIFICATION_DIFFERENT.hasPassed(lastNotification)
                        else -> {
                            /* It's the same building. */
                            val lastTransientSameDay = lastSameNotification
                                    ?.atZone(ZoneId.systemDefault())
                                    ?.dayOfMonth == LocalDateTime.now().dayOfMonth
                            // Measured from the last detection linked to this guide, or from the
                            // last notification of any guide when no such detection exists.
                            val sameWaitElapsed = TimeOut.GUIDE_NOTIFICATION_SAME.hasPassed(lastGuideScan
                                    ?: lastNotification)

                            !lastTransientSameDay || sameWaitElapsed
                        }
                    }
                }
                else -> true
            }.also {
                /* Log the beacon detection. */
                Timber.v("Logging beacon detection for '%s'", beacon)
                // The time is written as an ISO-8601 UTC string from Instant.toString. It is the
                // same text that Instants.parse reads back above. The row is keyed by uuid, major
                // and minor, so each beacon keeps one row with its latest detection time and
                // position.
                val beaconDetectionValues = ContentValues().apply {
                    put("uuid", beacon.id)
                    put("major", beacon.major)
                    put("minor", beacon.minor)
                    put("detection_time", Instant.now(Clock.systemUTC()).toString())
                    put("detection_latitude", location.latitude)
                    put("detection_longitude", location.longitude)
                }
                // This runs for every beacon that reaches the filter, whether or not it passes and
                // whether or not it has a guide.
                dal.upsert(
                        table = Tables.Guide.Beacon.Cache.tableName,
                        values = beaconDetectionValues,
                        whereClause = "uuid = @uuid AND major = @major AND minor = @minor",
                        whereArgs = arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString())
                )
            }
        }
    }

    /**
     * Runs through doOnNext only for pairs that passed both filters, so it records one
     * notification per guide delivered to the observer. It keeps one metadata row per guide id,
     * holding the latest notification time that TimeFilter reads back.
     */
    private class NotificationLogger(private val database: () -> SQLiteDatabase)
        : Consumer<Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>> {

        override fun accept(data: Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>) {
            val db = database()
            Tables.Guide.Metadata.create(db)

            if (data.second.isPresent) {
                Timber.d("Logging notification for %s", data.second.get().guideName)
                val guide = data.second.get()
                val notificationTimeValues = ContentValues().apply {
                    put("building_id", guide.guideID)
                    put("notification_time", Instant.now(Clock.systemUTC()).toString())
                }
                Databases(db).upsert(
                        table = Tables.Guide.Metadata.tableName,
                        values = notificationTimeValues,
                        whereClause = "building_id = @gid",
                        whereArgs = arrayOf(guide.guideID.toString())
                )
            }
        }
    }

    /**
     * [CompletableOnSubscribe] that fills the beacon cache table with the beacons of the
     * available Guide data.
     */
    internal class CacheMaintainer(context: Context,
                                   val database: SQLiteDatabase = DataHub
                                           .getDataHub(context)
                                           .cacheDatabase
                                           .writableDatabase)
        : CompletableOnSubscribe {

        /**
         * Does nothing but complete when the guide beacon table is absent. Otherwise it copies
         * every distinct beacon of the guide data into the beacon cache, taking building_id as
         * guide_id and bssid as uuid. An SQLiteException is passed to onError. Any other exception
         * thrown here also reaches onError, because Completable.create routes it there.
         */
        override fun subscribe(emitter: CompletableEmitter) {
            Timber.d("Updating beacons cache.")
            val dal = Databases(database)
            if (dal.isTablePresent(Tables.Guide.Beacon.tableName, true)) {
                Tables.Guide.Beacon.Cache.create(database)
                val beaconGuideCacheUpdate = """
                    INSERT OR REPLACE INTO ${Tables.Guide.Beacon.Cache.tableName} 
                    (
                        'guide_id', 
                        'uuid', 
                        'major', 
                        'minor'
                    ) 
                    SELECT DISTINCT
                        building_id AS guide_id, 
                        bssid AS uuid, 
                        major AS major, 
                        minor AS minor
                    FROM ${Tables.Guide.Beacon.tableName};
                """.trimIndent()
                try {
                    Databases(database).requireAll(false, Tables.Guide.Beacon.tableName)
                    database.execSQL(beaconGuideCacheUpdate, arrayOf<Any>())
                    emitter.onComplete()
                    Timber.d("Updated beacons cache.")
                } catch (e: SQLiteException) {
                    Timber.e(e, "Failed to populate beacon cache table in %S", database.path)
                    emitter.onError(e)
                }

            } else {
                Timber.i("No Guide data with beacons available")
                emitter.onComplete()
            }
        }
    }

    /**
     * [ObservedBackendProvider] that requests the Guide assigned to a [beacon] near the
     * current [location] from the backend and caches the result as a possible
     * [Backend.GuideAbstract] for that [beacon].
     */
    @VisibleForTesting
    internal class CachingBackendProvider(
            context: Context,
            private val beacon: Backend.Beacon,
            private val location: Locations,
            private val database: () -> SQLiteDatabase =
                    { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : ObservedBackendProvider<Optional<Backend.GuideAbstract>>(context) {

        override val description: String = "Guide by beacon '$beacon'"

        // Uses the location the provider was built with, not the time of detection. A null guideID
        // is stored as an explicit NULL, which GuideBeaconCacheProvider later emits as an absent
        // guide.
        private fun toBeaconCacheValues(beacon: Backend.Beacon, guideID: Long?): ContentValues {
            return ContentValues().apply {
                if (guideID != null) put("guide_id", guideID)
                else putNull("guide_id")
                put("uuid", beacon.id)
                put("major", beacon.major)
                put("minor", beacon.minor)
                put("detection_latitude", location.latitude)
                put("detection_longitude", location.longitude)
            }
        }

        // The guide info and image functions take their input from the GUIDE_BY_BEACON result and
        // its building_id field. A single request therefore goes from beacon to guide to guide
        // details, and onSuccess reads only the GUIDE_INFO part.
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            val gbb = UnifiedBackendRequest.GuideByBeaconFunction(
                    beacon.id,
                    beacon.major,
                    beacon.minor,
                    LatLong(location))
            builder.add(gbb)

            val gif = UnifiedBackendRequest.GuideInfoFunction(
                    UnifiedBackendRequest.Builder.Function.GUIDE_BY_BEACON, 0, "building_id")
            builder.add(gif)

            builder.add(UnifiedBackendRequest.GuideImageFunction(
                    UnifiedBackendRequest.Builder.Function.GUIDE_BY_BEACON, 0, "building_id", 1))

            return builder
        }

        @VisibleForTesting
        internal fun cache(guide: UnifiedBackendRequest.GuideInfoFunction.Result, databases: Databases): Boolean {
            var cached = true

            val guideIdentifiers = ContentValues().apply {
                put("id", guide.address.id)
                put("administrativarea", guide.address.administrativeArea)
                put("city", guide.address.city)
                put("postalcode", guide.address.postalCode)
                put("thoroughfare", guide.address.thoroughfare)
                put("thoroughfare_no", guide.address.thoroughfareNo)
                put("lat", guide.address.latitude)
                put("lon", guide.address.longitude)
            }

            cached = cached and databases.upsert(
                    table = Tables.Address.tableName,
                    values = guideIdentifiers,
                    whereClause = "id = @aid",
                    whereArgs = arrayOf(guide.address.id.toString()))

            val guideValues = ContentValues().apply {
                put("_id", guide.id)
                put("name", guide.name)
                put("roottag", guide.roottag)
                put("address_id", guide.address.id)
            }

            cached = cached and databases.upsert(
                    table = Tables.Guide.List.tableName,
                    values = guideValues,
                    whereClause = "_id = @gid",
                    whereArgs = arrayOf(guide.id.toString()))

            val beaconValues = toBeaconCacheValues(beacon, guide.id)
            cached = cached and databases.upsert(
                    table = Tables.Guide.Beacon.Cache.tableName,
                    values = beaconValues,
                    whereClause = "uuid = @uuid AND major = @major AND minor = @minor",
                    whereArgs = arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString()))

            return cached
        }

        // The tables are created outside the transaction. All guide writes commit only if every
        // guide was cached. After the first failure, caching is skipped for the remaining guides,
        // but every guide is still emitted. A missing body or a non-list result commits nothing
        // beyond the table creation. The transaction ends even when a step throws.
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            val db = database()
            Tables.Address.create(db)
            Tables.Guide.List.create(db)
            Tables.Guide.Beacon.Cache.create(db)
            db.beginTransaction()
            var allCached = true

            try { response.body()?.let {
                // The GUIDE_INFO entry of the body is cast to a list. A value of another type
                // makes the cast throw, and finally then ends the transaction without committing.
                when (val guides: List<UnifiedBackendRequest.GuideInfoFunction.Result> = it[UnifiedBackendRequest.Builder.Function.GUIDE_INFO] as List<UnifiedBackendRequest.GuideInfoFunction.Result>)  {
                    is List<UnifiedBackendRequest.GuideInfoFunction.Result> -> {
                        // The cast to List cannot check the element type, so elements that are not
                        // guide results are dropped here instead of failing later.
                        guides.filterIsInstance<UnifiedBackendRequest.GuideInfoFunction.Result>().forEach { guide ->
                            if (allCached) {
                                try {
                                    // An exception while caching counts as a failure. It stops
                                    // caching for the remaining guides but leaves their emission
                                    // untouched.
                                    allCached = cache(guide, Databases(db))
                                } catch (e: Exception) {
                                    allCached = false
                                }
                            }

                            // Emitted inside the open transaction, before the commit decision.
                            // id.toInt() keeps only the low 32 bits of the Long id.
                            observer.onNext(guide.run {
                                Optional.of(Backend.GuideAbstract(
                                        guideID = id.toInt(),
                                        rootTag = roottag,
                                        guideName = name,
                                        address = address,
                                        position = position))
                            })
                        }
                        if (allCached) db.setTransactionSuccessful()
                    }
                    else -> {
                        db.setTransactionSuccessful()
                    }
                }
            } ?: db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }

        // Stores the beacon with a NULL guide. Later cache lookups then find a row and yield
        // absent, which keeps switchIfEmpty from asking the backend again while that row passes
        // the distance and age filters of the first cache query. The table is created inside the
        // transaction, and the row is committed only when the upsert reports success.
        override fun onFailure(negativeResponse: UnifiedBackendRequest.StrictResponse): Boolean {
            val db = database()
            val beaconValues = toBeaconCacheValues(beacon, null)
            db.beginTransaction()
            Tables.Guide.Beacon.Cache.create(db)
            if (Databases(db).upsert(
                    table = Tables.Guide.Beacon.Cache.tableName,
                    values = beaconValues,
                    whereClause = "uuid = @uuid AND major = @major AND minor = @minor",
                    whereArgs = arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString()))) db.setTransactionSuccessful()
            db.endTransaction()
            return super.onFailure(negativeResponse)
        }
    }

    /**
     * [ObservableOnSubscribe] that emits the cached [Backend.GuideAbstract]s for a [beacon]
     * within 500m of the current [location], mirroring the results of [CachingBackendProvider].
     */
    @VisibleForTesting
    internal class GuideBeaconCacheProvider(private val database: () -> SQLiteDatabase,
                                            private val beacon: Backend.Beacon,
                                            private val location: Locations)
        : ObservableOnSubscribe<Optional<Backend.GuideAbstract>> {

        override fun subscribe(observer: ObservableEmitter<Optional<Backend.GuideAbstract>>) {
            // Running on the main thread throws IllegalArgumentException, which Observable.create
            // passes to onError. Beacon2GuideMapper turns that error into an absent guide.
            require(!(Looper.getMainLooper().thread == Thread.currentThread()))
            Timber.d("Querying local cache for Guides by %s.", beacon)
            val db = database()
            Tables.Guide.Beacon.Cache.create(db)
            Tables.Address.create(db)
            Tables.Guide.List.create(db)
            val dal = Databases(db)

            // The guide beacon table is not created above, so without guide data no query runs.
            // The provider then completes without items, and Beacon2GuideMapper falls back to the
            // backend.
            if (dal.areTablesPresent(Tables.Guide.Beacon.Cache.tableName,
                            Tables.Guide.List.tableName,
                            Tables.Address.tableName,
                            Tables.Guide.Beacon.tableName)) {
                val distanceFromValue = Tables.Methods.Distance(
                        latitudeColumn = "a.lat",
                        longitudeColumn = "a.lon",
                        latitudeValue = "@lat",
                        longitudeValue = "@lon"
                )
                val distanceToValue = Tables.Methods.Distance(
                        latitudeColumn = "detection_latitude",
                        longitudeColumn = "detection_longitude",
                        latitudeValue = "@lat",
                        longitudeValue = "@lon"
                )

                // For cache rows with a guide, distance is measured from the guide's address; for
                // rows without a guide it is measured from where the beacon was detected. Rows
                // older than the GUIDE_API_LOOKUP cut-off are left out, so an expired entry no
                // longer blocks a new backend request.
                val guideInfoQuery = """
                        SELECT 
                            a.*, 
                            gl.*, 
                            b.guide_id, 
                            CASE WHEN b.guide_id IS NOT NULL
                                THEN ${distanceFromValue.toString(false)}
                                ELSE ${distanceToValue.toString(false)}
                            END AS distance
                        FROM ${Tables.Guide.Beacon.Cache.tableName} AS b
                        LEFT OUTER JOIN ${Tables.Guide.List.tableName} AS gl ON (gl._id = b.guide_id)
                        LEFT OUTER JOIN ${Tables.Address.tableName} AS a ON (a.id = gl.address_id)
                        WHERE 
                            b.uuid = @uuid
                            AND b.major = @major
                            AND b.minor = @minor
                            AND distance < 500
                            AND b.detection_time > datetime('${TimeOut.GUIDE_API_LOOKUP.getBestAfterDate()}')
                        ORDER BY distance ASC;
                    """

                // Fall back to the beacons stored with the Guide data.
                val guideInfoQuery2 = """
                        SELECT 
                            a.*, 
                            gl.*,
                            b.building_id AS guide_id,
                            $distanceFromValue 
                        FROM ${Tables.Guide.Beacon.tableName} AS b
                        JOIN ${Tables.Guide.List.tableName} AS gl ON (gl._id = b.building_id)
                        JOIN ${Tables.Address.tableName} AS a ON (a.id = gl.address_id)
                        WHERE 
                            b.id = @uuid AND
                            b.major = @major AND
                            b.minor = @minor AND
                            ${distanceFromValue.resultAlias} < 500
                        ORDER BY ${distanceFromValue.resultAlias} ASC;
                    """

                // SQLite numbers a named parameter where it first appears and reuses that number
                // for later uses of the same name. This array therefore follows the first
                // appearance of @lat, @lon, @uuid, @major and @minor in both queries.
                val args = arrayOf(
                        location.latitude,
                        location.longitude,
                        beacon.id, beacon.major, beacon.minor)

                // Both queries run, and every row is emitted, starting with the cache rows.
                // Beacon2GuideMapper keeps only the first item, so the nearest cache row wins over
                // the stored guide data.
                listOf(guideInfoQuery, guideInfoQuery2).forEach {
                    db.rawQuery(it, args).use { c ->
                        val ck = Cursors(c)
                        while (c.moveToNext()) {
                            // A cache row whose guide_id is NULL is a stored negative backend
                            // answer and becomes absent, not a guide.
                            if (ck.tryInt("guide_id") != null) {
                                observer.onNext(Optional.of(Backend.GuideAbstract(
                                        guideID = ck.getInt("_id"),
                                        rootTag = ck.getString("roottag"),
                                        guideName = ck.getString("name"),
                                        address = Backend.Address(
                                                id = ck.getInt("id"),
                                                administrativeArea = ck.getString("administrativarea"),
                                                city = ck.getString("city"),
                                                thoroughfare = ck.getString("thoroughfare"),
                                                thoroughfareNo = ck.getString("thoroughfare_no"),
                                                postalCode = ck.getString("postalcode"),
                                                latitude = ck.getDouble("lat"),
                                                longitude = ck.getDouble("lon")),
                                        distance = ck.getDouble("distance"),
                                        position = Backend.LatLong(ck.getDouble("lat"), ck.getDouble("lon")),
                                        updateInstant = Instants.parse(ck.tryString("updated", false, false, "0")!!))))
                            } else {
                                observer.onNext(Optional.absent())
                            }
                        }
                    }
                }
            }
            // Reached after both queries, or at once when a table is missing. Zero items means an
            // empty completion, which is what makes switchIfEmpty request the backend.
            observer.onComplete()
        }
    }

    /**
     * Cold: CacheMaintainer runs only when the returned Completable is subscribed to, and then on
     * the io scheduler. The default database is fetched when updateCache is called.
     */
    internal fun updateCache(database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase): Completable {
        return Completable
                .create(CacheMaintainer(context, database))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
    }

    @Keep
    fun startNotificationService(location: Locations,
                                 observer: Observer<Backend.GuideAbstract>) {
        // Returns when the preference is false or has no value; only an explicit true starts
        // scanning.
        if (Preferences.CONTENT_NOTIFICATION.getBoolean(context) != true) return
        Timber.i("Scanning for beacons.")

        // A lambda, so each stage fetches the writable database from DataHub at the moment it
        // needs it.
        val database = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
        // TimeFilter runs before pairs without a guide are dropped, so every detection is logged
        // even when no guide is known. An exception in TimeFilter or NotificationLogger ends the
        // stream with onError. That disposes the upstream and, through BleScanner's cancellable,
        // stops scanning.
        val beaconManager = Observable
                .create(BleScanner(context))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(Beacon2GuideMapper(context, database, location))
                .filter(TimeFilter(database, location))
                .filter { it.second.isPresent }
                .doOnNext(NotificationLogger(database))
                .map { it.second.get() }
        // The Disposable is handed only to the observer through onSubscribe. Disposing it there is
        // the only way this pipeline releases the bootstrap and unbinds from the beacon service.
        beaconManager.subscribe(observer)
    }
}
