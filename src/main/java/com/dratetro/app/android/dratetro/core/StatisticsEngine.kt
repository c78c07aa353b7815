/*
 * Stores app-usage and location events as rows in statistics tables of the cache database, and
 * uploads the pending rows to the backend from a periodic WorkManager job. Each UploadWorker run
 * handles usage and then location. For each, a data provider emits the pending rows, toList
 * gathers them, an uploader sends them, and an updater stamps upload_time on the rows it is given.
 * The uploader passes rows on only when the backend accepts them, so rejected or failed rows stay
 * pending for the next run. The addDatum overloads are the write side, and each checks user
 * preferences on every call.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Location
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.time.ExperimentalTime

import net.sqlcipher.database.SQLiteDatabase

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

import timber.log.Timber

/**
 * The database is a supplier rather than a value, so each addDatum call fetches it when it runs;
 * tests can pass their own supplier.
 */
class StatisticsEngine @VisibleForTesting constructor(
        private val context: Context,
        private val database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
) {

    // The companion's factory builds the engine from a Context alone, so singleton instances
    // always use the default database supplier.
    companion object : SingletonHolder<StatisticsEngine, Context>({ StatisticsEngine(it) })

    class UploadWorker(
            internal val context: Context,
            params: WorkerParameters
    ) : Worker(context, params) {

        // The initializer runs before any secondary constructor body, so the DataHub database is
        // opened even when a test passes its own database.
        private var database: SQLiteDatabase = DataHub
                .getDataHub(context)
                .cacheDatabase.writableDatabase

        constructor(context: Context, params: WorkerParameters, database: SQLiteDatabase) : this(context, params) {
            this.database = database
        }

        public override fun doWork(): Result {
            Timber.tag(StatisticsEngine::class.java.simpleName).i("Statistics engine is running…")

            // Gathers pending usage rows, uploads them and stamps them. The result is the number
            // of rows stamped, 0 when nothing was uploaded, or -1 when stamping failed.
            // blockingGet holds the worker thread until the chain ends, and it rethrows a provider
            // error such as a missing table.
            val usageCount = Observable.create(UsageDataProvider(context, database))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .toList()
                    .map(UsageStatisticsUploader(context))
                    .map(UsageStatisticsUpdater(context, database))
                    .blockingGet()
            // Runs only after the usage chain has returned and uses the same database; its result
            // has the same 0 and -1 meanings.
            val locationCount = Observable.create(LocationDataProvider(context, database))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .toList()
                    .map(LocationStatisticsUploader(context))
                    .map(LocationStatisticsUpdater(context, database))
                    .blockingGet()

            // Each key is written only for a positive count, so a run that stamped nothing
            // produces empty output data.
            val output = Data.Builder().apply {
                if (usageCount > 0) putInt("usages", usageCount)
                if (locationCount > 0) putInt("locations", locationCount)
            }
            // Failure needs both updaters to return -1. For example, usage 0 and location -1 gives
            // success with empty data, and usage 3 and location -1 gives success with usages=3.
            return if (usageCount < 0 && locationCount < 0) Result.failure() else Result.success(output.build())
        }
    }

    @VisibleForTesting
    class UsageStatisticsUploader(
            private val context: Context
    ) : Function<List<Backend.UsageStatisticsDatum>, List<Backend.UsageStatisticsDatum>> {

        /**
         * Returns either the whole input list or an empty list. The updater downstream stamps
         * exactly what this returns.
         */
        override fun apply(usages: List<Backend.UsageStatisticsDatum>): List<Backend.UsageStatisticsDatum> {

            Timber.tag(StatisticsEngine::class.java.simpleName)
                    .i("Uploading %d usage statistic data point(s).", usages.size)

            // An empty list makes no request. An IOException is logged and treated like a missing
            // response.
            val upload = try {
                if (usages.isNotEmpty()) {
                    UnifiedBackendRequest.Builder()
                            .add(UnifiedBackendRequest.UsageStatisticsFunction(usages.toTypedArray()))
                            .execute(context)
                } else null
            } catch (e: IOException) {
                Timber.tag(StatisticsEngine::class.java.simpleName)
                        .w(e, "Failed to upload %d location statistic data point(s).", usages.size)
                null
            }

            // Success needs both the HTTP response and the parsed body's own isSuccessful flag. In
            // any other case the empty list leaves the rows without upload_time, so they are read
            // again on the next run.
            return if (upload == null || !upload.isSuccessful || upload.body() == null || !upload.body()?.isSuccessful!!) {
                emptyList()
            } else {
                usages
            }
        }
    }

    // Emits one usage datum per pending row and then completes, or signals an error when the table
    // is absent.
    class UsageDataProvider(
            private val context: Context,
            private val database: SQLiteDatabase = DataHub
                    .getDataHub(context)
                    .cacheDatabase.readableDatabase
    ) : ObservableOnSubscribe<Backend.UsageStatisticsDatum> {

        @Suppress("DEPRECATION")
        override fun subscribe(emitter: ObservableEmitter<Backend.UsageStatisticsDatum>) {
            val db = Databases(database)
            val usage =  Tables.Statistics.AppUsage
            if (db.isTablePresent(usage.tableName)) {
                // Selects rows that are not yet uploaded and are at least ten minutes old, oldest
                // first. The cutoff is Instant.toString text, the same rendering Usage.toValues
                // writes, and it is bound to the single @nowish parameter.
                db.query(table = usage.tableName,
                        selection = "interaction_time < @nowish AND upload_time IS NULL",
                        selectionArgs = arrayOf<String>(Instant.now(Clock.systemUTC()).minus(10L, ChronoUnit.MINUTES).toString()),
                        orderBy = "interaction_time").use { cursor ->

                    while (cursor.moveToNext()) {
                        // The parameter column holds the action text written by Usage.toValues,
                        // parsed here as JSON. The id is then replaced by the row id so the
                        // updater can match this row.
                        val usage = Gson().fromJson<Backend.UsageStatisticsDatum>(
                                Cursors(cursor).getString("parameter"),
                                Backend.UsageStatisticsDatum::class.java
                        ).copy(id = Cursors(cursor).getInt("id"))

                        emitter.onNext(usage)
                    }

                }

                // Completion comes after use has closed the cursor, so toList receives the full
                // list only once reading has finished.
                emitter.onComplete()
            } else {
                // tryOnError does not throw if the subscriber has already disposed; otherwise the
                // error reaches blockingGet in the worker.
                emitter.tryOnError(IllegalStateException("${usage.tableName} table not present"))
            }
        }
    }

    @VisibleForTesting
    class UsageStatisticsUpdater(
            private val context: Context,
            private val database: SQLiteDatabase = DataHub
                    .getDataHub(context)
                    .cacheDatabase.writableDatabase
    ) : Function<List<Backend.UsageStatisticsDatum>, Int> {

        /**
         * Stamps every given datum with the current time inside one transaction and returns how
         * many were stamped. An empty list commits nothing and returns 0.
         */
        override fun apply(usages: List<Backend.UsageStatisticsDatum>): Int {
                val db = Databases(database)

                // All stamps commit together. If any upsert throws, none of them stick, and every
                // row stays pending.
                database.beginTransaction()

                return try {
                    usages.forEach { usage ->
                        val contentValues = ContentValues()
                        contentValues.put(
                                "upload_time",
                                Instant.now(Clock.systemUTC()).toString()
                        )

                        // The where clause is bound to the id the provider copied from the row, so
                        // only rows that were read and uploaded get stamped.
                        db.upsert2(Tables.Statistics.AppUsage, contentValues, "id = @id", arrayOf<String>(usage.id.toString()))
                    }

                    // endTransaction in finally commits only when this line was reached. After an
                    // exception it rolls back and -1 is returned.
                    database.setTransactionSuccessful()

                    usages.size
                } catch (e: Exception) {
                    Timber.tag(StatisticsEngine::class.java.simpleName)
                            .e(e, "Failed to update local statistics data with upload date")
                    -1
                } finally {
                    database.endTransaction()
                }
            }
    }

    // The time defaults to the construction instant in the system default clock.
    data class Usage(val action: String, val time: Instant = Instant.now()) {

        /** Creates [ContentValues] representing the instance contents for adding to SQLite */
        fun toValues() = ContentValues(2).apply {
            // An explicit null keeps the row eligible under the provider's upload_time IS NULL
            // filter.
            putNull("upload_time")
            put("interaction_time", time.toString())
            put("parameter", action)
        }
    }

    // Records nothing unless the usage-statistics preference is set; the default is false.
    fun addDatum(datum: Usage) {
        if (Preferences.STATISTICS_USAGE.getBoolean(context, false)) {
            val database = this.database.invoke()
            with(Tables.Statistics.AppUsage) {
                create(database)
                // CONFLICT_REPLACE makes a row that clashes on a unique constraint replace the old
                // row instead of failing the insert.
                database.insertWithOnConflict(tableName, null, datum.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    data class LocationShared(val latitude: Double, val longitude: Double, val floor: Int, val time: Instant = Instant.now()) {

        /**
         * A datum built from a Location takes the current time, because time is left at its
         * default.
         */
        constructor(loc: Location) : this(
                latitude = loc.latitude,
                longitude = loc.longitude,
                floor = loc.floor
        )

        /** Creates [ContentValues] representing the instance contents for adding to SQLite */
        fun toValues() = ContentValues().apply {
            put("timestamp", time.toString())
            put("latitude", latitude)
            put("longitude", longitude)
            put("floor", floor)
        }
    }

    // Both the usage and the position preferences must be set. Either one missing or false means
    // nothing is stored.
    fun addDatum(datum: LocationShared) {
        if (Preferences.STATISTICS_USAGE.getBoolean(context, false)
                && Preferences.STATISTICS_POSITION.getBoolean(context, false)) {
            val database = this.database.invoke()
            with(Tables.Statistics.Sharing) {
                create(database)
                database.insertWithOnConflict(tableName, null, datum.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    // This overload depends only on the position preference and an open database. A null
    // preference value is treated as off, and no create call comes before this insert.
    fun addDatum(datum: Backend.LocationStatisticsDatum) {
        val database = this.database.invoke()

        if (Preferences.STATISTICS_POSITION.getBoolean(context) == true && database.isOpen) {
            val contentValues = ContentValues(8)
                    .apply {
                        // The stored time is the moment of insertion in UTC, not a time carried by
                        // the datum. LocationDataProvider filters and sorts on this value.
                        put("time", Instant.now(Clock.systemUTC()).toString())
                        put("guide_id", datum.guideID)
                        put("floor", datum.floor)
                        put("latitude", datum.latitude)
                        put("longitude", datum.longitude)
                        put("bearing", datum.bearing)
                        put("accuracy", datum.accuracy)
                        // The Bluetooth state is stored as its value field rather than as the
                        // object.
                        put("has_bluetooth", datum.bluetooth.value)
                    }

            database.insertWithOnConflict(Tables.Statistics.Location.tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // Works like UsageDataProvider on the location table, except that each row is rebuilt through
    // LocationStatisticsDatum.from.
    @VisibleForTesting
    class LocationDataProvider(
            private val context: Context,
            private val database: SQLiteDatabase = DataHub
                    .getDataHub(context)
                    .cacheDatabase.readableDatabase
    ) : ObservableOnSubscribe<Backend.LocationStatisticsDatum> {

        @Suppress("DEPRECATION")
        override fun subscribe(emitter: ObservableEmitter<Backend.LocationStatisticsDatum>) {
            val db = Databases(database)
            val location = Tables.Statistics.Location
            if (db.isTablePresent(location.tableName)) {
                // Uses the same ten-minute and not-yet-uploaded rule as the usage query, applied
                // to the time column written by addDatum.
                db.query(table = location.tableName,
                        selection = "time < @nowish AND upload_time IS NULL",
                        selectionArgs = arrayOf<String>(Instant.now(Clock.systemUTC()).minus(10L, ChronoUnit.MINUTES).toString()),
                        orderBy = "time").use { cursor ->

                    while (cursor.moveToNext()) {
                        val location = Backend.LocationStatisticsDatum.from(cursor)

                        emitter.onNext(location)
                    }

                }

                emitter.onComplete()
            } else {
                emitter.tryOnError(IllegalStateException("${location.tableName} table not present"))
            }
        }
    }

    // Works like UsageStatisticsUpdater on the location table, with the same transaction and the
    // same 0 and -1 results.
    @VisibleForTesting
    class LocationStatisticsUpdater(
            private val context: Context,
            private val database: SQLiteDatabase = DataHub
                    .getDataHub(context)
                    .cacheDatabase.writableDatabase
    ) : Function<List<Backend.LocationStatisticsDatum>, Int> {

        override fun apply(locations: List<Backend.LocationStatisticsDatum>): Int {
            val db = Databases(database)

            database.beginTransaction()

            return try {
                locations.forEach { location ->
                    val contentValues = ContentValues()
                    contentValues.put(
                            "upload_time",
                            Instant.now(Clock.systemUTC()).toString()
                    )

                    db.upsert2(Tables.Statistics.Location, contentValues, "id = @id", arrayOf<String>(location.id.toString()))
                }

                database.setTransactionSuccessful()

                locations.size
            } catch (e: Exception) {
                Timber.tag(StatisticsEngine::class.java.simpleName)
                        .e(e, "Failed to update local statistics data with upload date")
                -1
            } finally {
               database.endTransaction()
            }
        }
    }

    // Works like UsageStatisticsUploader for location data, except that the list is passed to the
    // request without converting it to an array.
    @VisibleForTesting
    class LocationStatisticsUploader(
            private val context: Context
    ) : Function<List<Backend.LocationStatisticsDatum>, List<Backend.LocationStatisticsDatum>> {

        override fun apply(locations: List<Backend.LocationStatisticsDatum>): List<Backend.LocationStatisticsDatum> {

            Timber.tag(StatisticsEngine::class.java.simpleName)
                    .i("Uploading %d location statistic data point(s).", locations.size)

            val upload = try {
                if (locations.isNotEmpty()) {
                    UnifiedBackendRequest.Builder()
                            .add(UnifiedBackendRequest.LocationStatisticsFunction(locations))
                            .execute(context)
                } else null
            } catch (e: IOException) {
                Timber.tag(StatisticsEngine::class.java.simpleName)
                        .i(e, "Failed to upload %d location statistic data point(s).", locations.size)
                null
            }

            // Any failed step yields an empty list, so LocationStatisticsUpdater stamps nothing
            // and the rows stay pending.
            return if (upload == null || !upload.isSuccessful || upload.body() == null || !upload.body()?.isSuccessful!!) {
                emptyList()
            } else locations
        }
    }

    // Can be called again safely to apply a changed Wi-Fi preference, because the unique work is
    // replaced.
    @ExperimentalTime
    fun start() {
        Timber.i("Start statistics engine")

        // The Wi-Fi-only preference requires an unmetered network. Otherwise any connection that
        // is not roaming will do.
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(if (Preferences.STATISTICS_WIFI.getBoolean(context) == true) {
                    NetworkType.UNMETERED
                } else {
                    NetworkType.NOT_ROAMING
                })

        // The job runs every 30 minutes, with a 10-minute flex window at the end of each period.
        val builder = PeriodicWorkRequest
                .Builder(
                        UploadWorker::class.java,
                        30, TimeUnit.MINUTES,
                        10, TimeUnit.MINUTES
                )
                .addTag(CacheMaintenanceEngine::class.java.simpleName)
                .setConstraints(constraints.build())


        // The work name is fixed, and CANCEL_AND_REENQUEUE cancels any existing schedule under
        // that name before adding this one, so there is only ever one schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                StatisticsEngine::class.java.simpleName,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                builder.build()
        )
    }
}
