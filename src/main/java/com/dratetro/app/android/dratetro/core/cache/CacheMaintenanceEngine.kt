/*
 * Keeps an on-device cache bounded by running registered maintainers as a periodic WorkManager
 * job. The engine is an activity lifecycle callback. Each created activity adds the built-in
 * maintainers to a process-wide set. Resuming or pausing an activity reschedules one unique
 * periodic job from the current guide's update interval, with twice that interval while paused.
 * Each job run copies the set, drives every maintainer as an RxJava Completable and blocks the
 * worker thread until all have finished. The built-in Cleanser keeps the 25 most recently accessed
 * guides and deletes the cached files and database rows of every other guide.
 */
package com.dratetro.app.android.dratetro.core.cache

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dratetro.Dratetro
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SimpleActivityLifecycleCallback
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.CampaignProvider
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.base.data.Guide
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableObserver
import io.reactivex.CompletableOnSubscribe
import io.reactivex.disposables.Disposable
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import timber.log.Timber

/**
 * A simple periodic runner of [CacheMaintainer]s.
 */
class CacheMaintenanceEngine private constructor(private val context: Context) :
    SimpleActivityLifecycleCallback() {

    /**
     * The maintainer set lives in the companion, so the engine and every MaintenanceWorker run in
     * the same process share it. All reads and writes lock on the set itself. The LinkedHashSet
     * keeps registration order and drops a maintainer that compares equal to one already present.
     */
    companion object : SingletonHolder<CacheMaintenanceEngine, Context>(::CacheMaintenanceEngine) {
        /**
         * Registered maintainers.
         */
        private val maintainers = LinkedHashSet<CacheMaintainer>()
    }

    /**
     * Repeating cache maintenance job.
     */
    class MaintenanceWorker(internal val context: Context, params: WorkerParameters) :
        Worker(context, params) {

        /**
         * Logs completion and returns a success result.
         */
        private fun markSuccess() = Result.success().also {
            Timber.v("Cache fully maintained")
        }

        override fun doWork(): Result {
            Timber.d("Maintaining cache\u2026")
            // Starts as retry and is overwritten by the callbacks on the merged Completable before
            // blockingAwait returns normally.
            var result: Result = Result.retry()
            // Copying the set under the lock lets registration go on during a run without
            // modifying the collection being iterated. Each maintainer's own error is logged and
            // turned into completion, so one failing maintainer does not end the merged run for
            // the others.
            val cases = synchronized(maintainers) { maintainers.toList() }.map { maintainer ->
                Completable.create(maintainer)
                    .doOnError { e -> Timber.w(e, "Failed to execute %s", maintainer) }
                    .onErrorComplete()
                    .doOnSubscribe { Timber.v("Starting %s", maintainer) }
            }
            // merge subscribes to every case and completes once all have completed. Maintainers
            // that finish synchronously inside subscribe therefore run one after another on this
            // worker thread, in registration order.
            Completable.merge(cases)
                .doOnError { e ->
                    Timber.w(e, "Cache maintenance failed")
                    result = Result.failure()
                }
                .doOnComplete { result = markSuccess() }
                .blockingAwait()
            return result
        }
    }

    /**
     * Registers a new maintainer.
     *
     * @param maintainer The clean-up job.
     */
    @Keep
    fun addMaintainer(maintainer: CacheMaintainer): Boolean {
        // Returns false when an equal maintainer is already registered. It takes the same lock as
        // the worker's snapshot.
        return synchronized(maintainers) { maintainers.add(maintainer) }
    }

    /**
     * Schedules the periodic cache maintenance.
     *
     * @param repeatInterval The interval between two maintenance runs.
     * @param repeatTimeUnit The unit of the interval.
     * @param flexInterval The flex period within each interval.
     * @param flexTimeUnit The unit of the flex period.
     */
    private fun scheduleMaintenance(
        repeatInterval: Long,
        repeatTimeUnit: TimeUnit,
        flexInterval: Long,
        flexTimeUnit: TimeUnit
    ) {
        // The simple class name serves as both the unique work name and the tag, so every call
        // targets the same single periodic job.
        val workName = CacheMaintenanceEngine::class.java.simpleName
        // Comparing with true treats a null preference value like false. Only an explicit true
        // restricts runs to unmetered networks.
        val networkType = if (Preferences.CONTENT_UPDATE_CHECK.getBoolean(context) == true) {
            NetworkType.UNMETERED
        } else {
            NetworkType.CONNECTED
        }
        // UPDATE applies the new spec to existing work of this name instead of enqueueing a second
        // job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            workName,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(
                MaintenanceWorker::class.java, repeatInterval, repeatTimeUnit,
                flexInterval, flexTimeUnit
            )
                .addTag(workName)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                .build()
        )
    }

    /**
     * Each created activity adds the four built-in maintainers. A maintainer already present by
     * the set's equality is not added again, and Cleansers compare by database path.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)

        synchronized(maintainers) {
            maintainers.add(Cleanser(activity))
            maintainers.add(CampaignProvider.CacheMaintainer(activity))
            maintainers.add(GuidesListProvider.CacheMaintainer(activity))
            maintainers.add(ImageProvider.CacheMaintainer(activity))
        }
    }

    /**
     * While in the background the period doubles. For an update interval of 3600 s the job repeats
     * every 7200 s, and 5 * 60 * 1000 ms gives a 300000 ms (five minute) flex window at the end of
     * each period. Nothing is rescheduled when no guide is current.
     */
    override fun onActivityPaused(activity: Activity) {
        Timber.d("Schedule cache maintenance less frequent when in background")
        Dratetro.guide.value?.apply {
            val interval = GuideContentProvider.getInstance(activity).getGuideUpdateInterval(id)
            scheduleMaintenance(interval * 2, TimeUnit.SECONDS, 5 * 60 * 1000, TimeUnit.MILLISECONDS)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // The previous-guide parameter is unused; the two-argument shape matches the callback
        // passed to addObserver. It returns the current guide, or null without scheduling when
        // there is none.
        fun maintain(previous: Guide?, current: Guide?) = current?.apply {
            GuideContentProvider.getInstance(activity).getGuideUpdateInterval(id).let { interval ->
                Timber.d("Schedule cache maintenance every %d seconds while in foreground", interval)
                // The foreground period equals the guide's interval in seconds. WorkManager raises
                // periods below its 15-minute minimum, so an interval of 300 s still runs at most
                // every 15 minutes.
                scheduleMaintenance(interval, TimeUnit.SECONDS, 5 * 60 * 1000, TimeUnit.MILLISECONDS)
            }
        }

        // With a current guide the job is scheduled at once. Otherwise scheduling waits until the
        // observer receives a guide.
        if (Dratetro.guide.value != null) {
            maintain(null, Dratetro.guide.value)
        } else {
            Dratetro.guide.addObserver(::maintain)
        }
    }

    /**
     * Cleans the cache.
     *
     * @param database The cache database.
     */
    private class Cleanser constructor(
        context: Context,
        private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ) : CacheMaintainer(context, "Cleanser") {

        /**
         * Deletes local `guideID` rows in [database].
         * Some tables have a child-table (1-n) or join-table (n-n) reference to them.
         * Relations of these tables are deleted, too.
         *
         * @param guideID The identifier of the `Guide`.
         * @param databases The [Databases] to use.
         */
        private fun deleteGuideRows(guideID: Long, databases: Databases) {
            // Each entry gives a table, the column matched against the guide id paired with an
            // optional key column, and the child or join tables that reference that key. For
            // entries with a key and children, the key values are read from the parent rows first
            // and the child rows are deleted by them. The parent rows go only afterwards, since
            // deleting them first would leave no keys to read. Example: guide 7 with a Guide.Room
            // row holding room_id 12 deletes the Room.Content, Corner, Setting and Tag rows where
            // room_id = 12, then the Guide.Room rows where building_id = 7.
            val relations =
                listOf<Triple<Tables, Pair<String, String?>, Set<Pair<Tables, String>>>>(
                    Triple(Tables.Guide.Beacon, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.Categories, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.Feature, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.Keywords, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.Module, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.Parent, "building_id" to null, emptySet()),
                    Triple(Tables.Guide.QuickSearch, "building_id" to null, emptySet()),
                    Triple(Tables.Node, "building_id" to null, emptySet()),
                    Triple(Tables.Route, "building_id" to null, emptySet()),
                    Triple(Tables.Route.Edge, "building_id" to null, emptySet()),
                    Triple(Tables.Route.Edge.Connection, "building_id" to null, emptySet()),
                    Triple(Tables.Route.Edge.Flavor, "building_id" to null, emptySet()),
                    Triple(
                        Tables.Campaign, "guide_id" to "id", setOf(
                            Tables.Campaign.Realm.Area to "campaign_id",
                            Tables.Campaign.Realm.Proximity to "campaign_id",
                            Tables.Campaign.Realm.Time to "campaign_id"
                        )
                    ),
                    Triple(
                        Tables.Guide.Region, "building_id" to "region_id", setOf(
                            Tables.Region.Tag to "region_id",
                            Tables.Region.Vertices to "region_id"
                        )
                    ),
                    Triple(
                        Tables.Guide.Room, "building_id" to "room_id", setOf(
                            Tables.Room.Content to "room_id",
                            Tables.Room.Corner to "room_id",
                            Tables.Room.Setting to "room_id",
                            Tables.Room.Tag to "room_id"
                        )
                    ),
                    Triple(
                        Tables.MultiRoute, "building_id" to "id", setOf(
                            Tables.MultiRouteDestinations to "route_id"
                        )
                    ),
                    Triple(
                        Tables.Guide.Tags, "building_id" to "tag_id", setOf(
                            Tables.Tag.Attributes to "tag_id",
                            Tables.Tag.Keywords to "tag_id",
                            Tables.Tag.QuickDestination to "tag_id",
                            Tables.Search to "tag_id",
                            Tables.Tag to "id"
                        )
                    ),
                    Triple(
                        Tables.Tag, "building_id" to "id", setOf(
                            Tables.Tag.Attributes to "tag_id",
                            Tables.Tag.Keywords to "tag_id",
                            Tables.Tag.QuickDestination to "tag_id",
                            Tables.Search to "tag_id"
                        )
                    )
                )
            // Entries run in list order, so the Guide.Tags entry removes Tag rows by tag_id before
            // the Tag entry deletes the guide's remaining Tag rows by building_id.
            for ((table, query, related) in relations) {
                val (whereClause, columnKey) = query
                // The guide id is bound as text to the named @id placeholder, which SQLite binds
                // by position like a plain question mark.
                val args = arrayOf(guideID.toString())
                // A null key column, or an empty child set, skips straight to deleting the table's
                // own rows.
                columnKey?.also {
                    if (related.isNotEmpty()) {
                        databases.query(
                            table.tableName, arrayOf(columnKey),
                            "$whereClause = @id", args
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                // Each key value is read as a string and used for one delete per
                                // child table.
                                val t = Cursors(cursor).getString(columnKey)
                                related.forEach { (relation, column) ->
                                    val affectedRows = database.delete(
                                        relation.tableName,
                                        "$column = @id",
                                        arrayOf(t)
                                    )
                                    Timber.d(
                                        "Deleted %d row(s) from '%s' where \"%s = %s\" (Guide %d)",
                                        affectedRows, relation.tableName, column, t, guideID
                                    )
                                }
                            }
                        }
                    }
                }
                // Runs for every entry, whether or not child rows were deleted first.
                val affectedRows = database.delete(table.tableName, "$whereClause = @id", args)
                Timber.d(
                    "Deleted %d row(s) from '%s' where \"%s\", %s (Guide %d)",
                    affectedRows, table.tableName, whereClause, args.joinToString(), guideID
                )
            }
        }

        /**
         * Removes data about a `guideID` from the database.
         *
         * @param guideID The identifier of the `guideID`.
         */
        private fun cleanDatabase(guideID: Long) {
            // All deletions and the metadata update share one transaction. A SQLiteException is
            // logged, and because setTransactionSuccessful was not reached, ending the transaction
            // rolls every step back. Exceptions of other types pass through the finally block and
            // propagate.
            Timber.v("Cleaning database")
            val databases = Databases(database)
            try {
                database.beginTransaction()

                deleteGuideRows(guideID, databases)

                // Remove orphaned categories and route flavours
                Tables.Guide.Categories.also { categories ->
                    listOf(
                        "\n                        DELETE FROM ${Tables.Category.tableName} AS c \n" +
                                "                        WHERE c.category_id NOT IN (SELECT category_id FROM ${categories.tableName})\n                    ",
                        "\n                        DELETE FROM ${Tables.Route.Flavours.tableName} AS rf\n" +
                                "                        WHERE rf.id NOT IN (SELECT flavor_id FROM ${Tables.Route.Edge.Flavor.tableName})\n                    "
                    ).forEach { query ->
                        Timber.d("Cleaning database with '%s'", query)
                        // These run after the guide rows are gone. They remove categories and
                        // route flavours that no remaining Guide.Categories or Edge.Flavor row
                        // references, whichever guide they came from.
                        database.execSQL(query)
                    }
                }

                // Mark data as removed
                ContentValues().apply {
                    // The metadata row is kept with its timestamps set to NULL rather than
                    // deleted. SQLite sorts NULLs last under ORDER BY access_time DESC, so such
                    // rows stay past the offset of 25 in later selections.
                    putNull("access_time")
                    putNull("creation_time")
                    putNull("update_time")
                }.also { values ->
                    val args = arrayOf(guideID.toString())
                    database.updateWithOnConflict(
                        Tables.Guide.Metadata.tableName, values,
                        "building_id = @gid", args, SQLiteDatabase.CONFLICT_REPLACE
                    )
                }

                database.setTransactionSuccessful()
            } catch (e: SQLiteException) {
                Timber.e(e, "Failed to cleanse database")
            } finally {
                // endTransaction is called only while the database is open and this thread holds
                // its transaction lock.
                if (database.isOpen && database.inTransaction() && database.isDbLockedByCurrentThread) {
                    database.endTransaction()
                }
            }
        }

        /**
         * Removes all files for a `guideID` from the cache directory.
         * Map files and image files are deleted one by one, together with their database references.
         *
         * @param guideID The identifier of the `guideID`.
         */
        private fun cleanFilesystem(guideID: Long) {
            Timber.v("Cleaning filesystem")
            val databases = Databases(database)
            // The !! requires a non-null directory map and otherwise throws a
            // NullPointerException. That exception leaves subscribeActual and reaches the
            // Completable as an error, which the worker logs before going on with the other
            // maintainers.
            val cacheDirectories = CacheUtils.getCacheDirectories(guideID, context)!!
            // Every directory other than CUSTOMS and MAPS is deleted whole. Those two are walked
            // entry by entry so that their database rows are removed with them.
            val dirs = cacheDirectories.filterNot { (dirType, _) ->
                dirType == DataHub.DirectoryName.CUSTOMS || dirType == DataHub.DirectoryName.MAPS
            }

            // Wipe simple directories
            dirs.values.forEach { dir -> dir.deleteRecursively() }

            // Wipe map tile-files and their respective database references
            cacheDirectories[DataHub.DirectoryName.MAPS]?.also { dir ->
                dir.walk().forEach { file ->
                    Timber.v("Deleting map %s", file)
                    // File.walk is top-down, so the directory itself comes first. For each entry,
                    // Guide.Map rows whose path equals the entry's path are removed before the
                    // entry is deleted.
                    Tables.Guide.Map.also { table ->
                        database.delete(table.tableName, "path = @p", arrayOf(file.path))
                        file.delete()
                    }
                }
            }

            // Wipe image files and their respective database references
            cacheDirectories[DataHub.DirectoryName.CUSTOMS]?.also { dir ->
                Tables.Images.also { images ->
                    dir.walk().filter { it.isFile }.forEach { file ->
                        val imageTable: Pair<Tables.Creatable, String>? =
                            when (Tables.Images.Type.get(databases.singleStringValue(
                                images.tableName, "type", "path = @path", file.path
                            ))) {
                                // The image type stored for the file's path picks the table that
                                // references the image. Example: a file whose Images row has type
                                // ROOM maps to Room.Image keyed by image_id. A type outside these
                                // five maps to null, and the file and its rows are left in place.
                                Tables.Images.Type.GUIDE_PORTRAIT -> Tables.Guide.Image to "image_id"
                                Tables.Images.Type.CATEGORY -> Tables.Category.Image to "image_id"
                                Tables.Images.Type.QUICK_SEARCH -> Tables.Guide.QuickSearch.Image to "image_id"
                                Tables.Images.Type.ROOM -> Tables.Room.Image to "image_id"
                                Tables.Images.Type.TAG -> Tables.Tag.Image to "image_id"
                                else -> null
                            }
                        imageTable?.also { (referencingTable, identifier) ->
                            val imageId = databases.singleStringValue(
                                images.tableName, "id", "path = @path", file.path
                            )
                            Timber.d(
                                "Deleting image '%s' (%s) and its reference from %s table",
                                imageId, file.path, referencingTable.tableName
                            )
                            // The referencing row is deleted first, then the Images row, then the
                            // file itself, all keyed by the id and path read above.
                            database.delete(
                                referencingTable.tableName,
                                "$identifier = @id",
                                arrayOf(imageId)
                            )
                            database.delete(
                                images.tableName, "path = @path",
                                arrayOf(file.path)
                            )
                            file.delete()
                        }

                    }
                }
            }
        }

        /**
         * Two Cleansers are equal when their databases share a path. Any other object falls back
         * to the inherited identity comparison.
         */
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is Cleanser -> {
                    other.database.path == database.path
                }
                else -> super.equals(other)
            }
        }

        override fun hashCode(): Int {
            return database.hashCode()
        }

        /**
         * LIMIT -1 removes SQLite's row limit, so OFFSET 25 selects every guide after the 25 most
         * recently accessed. With 30 metadata rows, the 5 oldest are cleaned. Exceptions thrown
         * here reach the emitter as errors through Completable.create.
         */
        override fun subscribeActual(emitter: CompletableEmitter) {
            Timber.d("Cleaning cache")
            val databases = Databases(database)
            Tables.Guide.Metadata.also { metadata ->
                if (databases.isTablePresent(metadata.tableName)) {
                    // Retrieve Guide identifiers of all but the 25 most recently accessed guides
                    val query = """
                        SELECT building_id
                        FROM ${metadata.tableName}
                        ORDER BY access_time DESC
                        LIMIT -1 OFFSET 25
                    """
                    database.rawQuery(query, null)
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                val caseId = Cursors(cursor).getLong("building_id")
                                Timber.v("Cleansing Guide %d", caseId)
                                // For each guide, files are removed before its database rows,
                                // because the file pass looks up map and image rows by path.
                                cleanFilesystem(caseId)
                                cleanDatabase(caseId)
                            }
                        }
                }
            }
            // Completion is signalled even when the metadata table is missing or no guide lies
            // beyond the 25 kept.
            emitter.onComplete()
        }
    }

    /**
     * A function that maintains this app's cache in 1 specific way.
     * @param context The calling scope from which the cache should be maintained.
     */
    abstract class CacheMaintainer(
        internal val context: Context,
        private val cacheName: String = "*some*"
    ) : CompletableOnSubscribe, CompletableObserver {

        /**
         * Where to signal `onComplete()` or `onError()`.
         */
        internal lateinit var observer: CompletableEmitter

        /**
         * A maintainer is both the source of its Completable and an observer. subscribe stores the
         * emitter before calling subscribeActual, and onComplete and onError forward to that
         * stored emitter. A subclass can therefore subscribe itself to another Completable and let
         * its outcome end its own run. The Disposable is discarded here, so that inner
         * subscription cannot be cancelled through it.
         */
        override fun onSubscribe(d: Disposable) {
            // Ignore...
        }

        /**
         * Where the magic happens.
         * @param emitter Where the maintenance operation signals `onComplete()` or `onError()` to.
         */
        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
        abstract fun subscribeActual(emitter: CompletableEmitter)

        /**
         * Needs subscribe to have run first; before that, reading the lateinit observer throws
         * UninitializedPropertyAccessException.
         */
        override fun onComplete() {
            Timber.v("Maintained %s cache", cacheName)
            observer.onComplete()
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "Error while maintaining %s cache", cacheName)
            // tryOnError returns false, instead of passing the error to the global RxJava error
            // handler, when the emitter is already disposed or terminated.
            observer.tryOnError(e)
        }

        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
        override fun subscribe(emitter: CompletableEmitter) {
            // Stored before subscribeActual so that callbacks arriving during it find the emitter.
            observer = emitter
            Timber.v("Maintaining %s cache\u2026", cacheName)
            subscribeActual(observer)
        }
    }
}
