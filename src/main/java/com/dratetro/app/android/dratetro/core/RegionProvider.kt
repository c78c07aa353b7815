/*
 * Reads guide regions from the local SQLCipher cache and rebuilds the table that links tags to the
 * regions containing them. Briefing emits one summary per region row, and Details subscribes to a
 * Briefing stream on the IO scheduler to add each region's ordered polygon vertices.
 * RegionMaintenance clears the region–tag table and refills it inside one transaction by
 * hit-testing every tag point against every region polygon, and updateRegions wraps this as a
 * Completable that swallows errors. containing then reads that table synchronously to find the
 * regions that hold a given tag.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Region
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.google.common.collect.ArrayListMultimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

class RegionProvider(private val context: Context) {
    /**
     * Observable source that emits one Region.Briefing per region linked to guideID through the
     * guide–region table, narrowed to a single region when regionID is given. The database is
     * supplied lazily, so it is only opened when a subscriber arrives.
     */
    class Briefing(
        private val database: () -> SQLiteDatabase,
        private val guideID: Int,
        private val regionID: Int? = null
    ) : ObservableOnSubscribe<Region.Briefing> {
        override fun subscribe(observer: ObservableEmitter<Region.Briefing>) {
            // Blocking SQL must not run on the UI thread; this throws IllegalArgumentException
            // when subscribed on the main looper's thread.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for virtual regions.")
            val db = Databases(database())
            try {
                // Fails into the catch below when any of the three tables is missing, so the
                // subscriber gets an error rather than an empty stream.
                db.requireAll(
                    true,
                    Tables.Guide.Region.tableName, Tables.Region.tableName, Tables.Region.Vertices.tableName
                )
                // The argument array must match the placeholders: one value when regionID is null,
                // and two in the order @gid then @rid otherwise.
                db.rawQuery(
                    """ 
                            SELECT DISTINCT 
                               id,
                               region_name
                            FROM ${Tables.Region.tableName} AS r 
                            INNER JOIN ${Tables.Guide.Region.tableName} AS gr ON (gr.region_id = r.id)
                            WHERE gr.building_id = @gid ${if (regionID != null) "AND r.id = @rid;" else ";"}
                        """,
                    if (regionID != null) arrayOf("$guideID", "$regionID") else arrayOf("$guideID")
                ).use { c ->
                    val cursor = Cursors(c)
                    while (c.moveToNext()) {
                        // A null or missing name falls back to a fixed label, so the non-null
                        // assertion cannot fail on a missing name.
                        val name = cursor.tryString("region_name", defaultValue = "Noname Region")!!
                        val id = cursor.getInt("id")
                        observer.onNext(Region.Briefing(guideID, name, id, false))
                    }
                }
                // Completion is only signalled after every row has been emitted and the cursor has
                // been closed by use.
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for images.")
                // tryOnError avoids delivering a second terminal event when the downstream has
                // already been disposed.
                observer.tryOnError(e)
            }
        }
    }

    /**
     * Turns briefings into Region.Details by acting as both the source for its own subscriber and
     * the observer of an inner Briefing stream with the same guide and region filters.
     */
    class Details(
        private val database: () -> SQLiteDatabase,
        private val guideID: Int,
        private val regionID: Int? = null
    ) : ObservableOnSubscribe<Region.Details>, Observer<Region.Briefing> {
        /**
         * Set in subscribe before the inner stream starts, so onNext, onError and onComplete can
         * rely on it being initialised.
         */
        lateinit var observer: ObservableEmitter<Region.Details>

        override fun subscribe(emitter: ObservableEmitter<Region.Details>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for virtual region details.")
            observer = emitter
            // Subscribes this object to the inner Briefing stream on an IO thread, so subscribe
            // returns at once and rows arrive later through onNext.
            Observable
                .create(Briefing(database, guideID, regionID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this)
        }

        /**
         * The inner subscription is not kept, so disposing the outer stream does not cancel the
         * Briefing query.
         */
        override fun onSubscribe(d: Disposable) {}

        /**
         * Runs one vertex query per emitted briefing, so a guide with 10 regions costs 10 extra
         * queries.
         */
        override fun onNext(region: Region.Briefing) {
            val db = Databases(database())
            try {
                db.requireAll(true, Tables.Region.Vertices.tableName)
                // DISTINCT collapses repeated coordinate pairs, and ORDER BY ord keeps the
                // remaining vertices in polygon order.
                db.rawQuery(
                    """
                                SELECT DISTINCT
                                   lat,
                                   lon
                                FROM ${Tables.Region.Vertices.tableName} AS rv
                                WHERE rv.region_id = @rid
                                ORDER BY ord
                            """,
                    arrayOf(region.id.toString())
                ).use { c ->
                    val latLng = mutableListOf<Backend.LatLong>()
                    while (c.moveToNext()) latLng.add(Backend.LatLong(c))
                    // Emits exactly one Details per briefing, even when the region has no vertices
                    // and the list is empty.
                    observer.onNext(Region.Details(region, latLng))
                }
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for region details.")
                // A failure for one region errors the outer stream, but the inner Briefing stream
                // keeps calling onNext.
                observer.tryOnError(e)
            }
        }

        /**
         * Errors from the briefing query are forwarded unchanged.
         */
        override fun onError(e: Throwable) {
            observer.tryOnError(e)
        }

        override fun onComplete() {
            observer.onComplete()
        }
    }

    /**
     * Completable source that recomputes which regions of one guide contain which tags and stores
     * the pairs in the region–tag table.
     */
    class RegionMaintenance(
        private val database: SQLiteDatabase,
        private val guideID: Int
    ) : CompletableOnSubscribe {
        override fun subscribe(
            observer: CompletableEmitter
        ) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Maintaining region data.")
            val buildings = ArrayListMultimap.create<Int, LatLong>()
            val db = Databases(database)

            try {
                // Makes sure both tables exist before the transaction; if either create fails, the
                // emitter gets the error and nothing else runs.
                Tables.Tag.Details.create(database)
                Tables.Region.Tag.create(database)
            } catch (e: Exception) {
                Timber.e(e, "Failed to create required tables")
                observer.onError(e)
                return
            }
            val tagPoints = """
                    SELECT DISTINCT 
                        id,
                        lat,
                        lon
                    FROM ${Tables.Tag.Details.tableName} 
                    WHERE building_id = @gid;
                """
            val buildingVertices = """ 
                        SELECT DISTINCT
                            gr.region_id,
                            lat,
                            lon
                        FROM ${Tables.Guide.Region.tableName} AS gr
                        JOIN ${Tables.Region.Vertices.tableName} AS rv ON (gr.region_id = rv.region_id)
                        WHERE gr.building_id = @gid
                        ORDER BY gr.region_id, rv.ord;
                    """

            val guideParams = arrayOf(guideID)
            try {
                // The drop, recreate and all inserts share this transaction, so a failure rolls
                // back to the previous table contents.
                database.beginTransaction()
                db.drop(Tables.Region.Tag)
                Tables.Region.Tag.create(database)
                Tables.Tag.Details.create(database)

                // Gathers each region's vertices into the multimap in ord order, because
                // hittestPolygon treats the list as a polygon outline.
                database.rawQuery(
                    buildingVertices,
                    guideParams
                ).use { c ->
                    val cursor = Cursors(c)
                    while (c.moveToNext()) {
                        val by = cursor.getInt("region_id")
                        val lat = cursor.getDouble("lat")
                        val lon = cursor.getDouble("lon")
                        buildings.put(by, LatLong(lat, lon))
                    }
                }

                // The statement is compiled once and reused for every insert; the @tid and @rid
                // placeholders are bound by position, 1 and 2.
                val regionAssociation = database.compileStatement(
                    "INSERT INTO ${Tables.Region.Tag.tableName} VALUES (@tid, @rid)"
                )

                try {
                database.rawQuery(
                    tagPoints,
                    guideParams
                ).use { c ->
                    val cursor = Cursors(c)
                    while (c.moveToNext()) {
                        val lat = cursor.getDouble("lat")
                        val lon = cursor.getDouble("lon")
                        val ll = LatLong(lat, lon)
                        // Each tag is tested against every region, so a tag inside two overlapping
                        // regions, such as 3 and 7, gets two rows.
                        for (k in buildings.keySet()) {
                            val pg = buildings.get(k)
                            if (LatLongUtils.hittestPolygon(pg.toTypedArray(), ll)) {
                                regionAssociation.clearBindings()
                                regionAssociation.bindString(1, cursor.getString("id"))
                                regionAssociation.bindLong(2, k.toLong())
                                regionAssociation.execute()
                            }
                        }
                    }
                }
                } finally {
                    // Closes the compiled statement even when the tag query throws, before the
                    // outer catch handles the error.
                    regionAssociation.close()
                }

                observer.onComplete()
                database.setTransactionSuccessful()
                Timber.d("Updated region cache.")
            } catch (ex: Exception) {
                Timber.e(ex, "Error while computing region filters.")
                observer.tryOnError(ex)
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran and rolls back
                // otherwise; the checks skip it when the database is closed or the transaction is
                // not held by this thread.
                if (database.isOpen
                    && database.inTransaction()
                    && database.isDbLockedByCurrentThread
                ) database.endTransaction()
            }
        }
    }

    /**
     * Because of onErrorComplete, callers always see completion: failures are only logged and the
     * previous region–tag data stays in place.
     */
    fun updateRegions(
        guideID: Int,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ): Completable =
        Completable
            .create(RegionMaintenance(database, guideID))
            .onErrorComplete()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

    /**
     * Attempts to find regions containing the provided tag id using the local cache.
     * @param tagID the id of the tag to search for
     * @return a [List] of regions containing the provided tag if there are any, otherwise an empty
     * [List]
     */
    fun containing(
        tagID: String,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
        ) = mutableListOf<Region.Briefing>().apply {
            // Runs on the caller's thread with no main-thread check, so callers must keep it off
            // the UI thread themselves.
            val db = Databases(database)
            try {
                db.requireAll(true, Tables.Region.tableName, Tables.Region.Tag.tableName, Tables.Guide.Region.tableName)
                // One row is produced per guide–region link, so a region shared by two guides
                // yields two briefings with different building_id values.
                db.rawQuery(
                    """
                        SELECT *
                        FROM ${Tables.Region.tableName} AS r
                        JOIN ${Tables.Region.Tag.tableName} AS rt ON (r.id = rt.region_id)
                        JOIN ${Tables.Guide.Region.tableName} AS gr ON (gr.region_id = r.id)
                        WHERE rt.tag_id = @tag
                    """.trimIndent(),
                    arrayOf(tagID)
                ).use { c ->
                    val dc = Cursors(c)
                    while (c.moveToNext()) add(
                        Region.Briefing(
                            dc.getInt("building_id"),
                            dc.tryString("region_name", defaultValue = "Unnamed Region")!!,
                            dc.getInt("id"),
                            false
                        )
                    )
                }
            } catch (e: Exception) {
                // Errors are only logged, so the caller gets whatever rows were added before the
                // failure, often an empty list.
                Timber.e(e, "Error while querying local cache for images.")
            }
        }
}
