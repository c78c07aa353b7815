package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.google.common.base.Preconditions
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Provider of multi-destination routes loaded from the local cache.
 */
@Keep
class MultiRouteProvider(private val context: Context) {

    /**
     * Loads multi-destination routes of the given guide from the local cache.
     * Routes whose destinations could not be queried are left out.
     *
     * @param observer Observer receiving the loaded routes.
     * @param guideID Identifier of the Guide to load multi-destination routes for.
     * @param database Database to query, the readable cache database by default.
     */
    fun loadMultiRoutes(
        observer: SingleObserver<List<Frontend.MultiRoute>>,
        guideID: Long,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) = Observable.create(MultiRouteList({ database }, guideID))
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .filter { relation -> relation.destinations != null }
        .toList()
        .subscribe(observer)

    /**
     * Loads destinations of the given multi-destination route from the local cache.
     *
     * @param observer Observer receiving the (destination tag, order) pairs.
     * @param multiRouteId Identifier of the multi-destination route to load details of.
     * @param database Database to query, the readable cache database by default.
     */
    fun loadMultiRoute(
        observer: SingleObserver<List<Pair<String, Int>>>,
        multiRouteId: Int,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) = Observable.create(MultiRouteDestinations(multiRouteId, { database }))
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .toList()
        .subscribe(observer)

    /**
     * An Observable provider which, when subscribed to,
     * sequentially loads the multi-destination routes of the Guide from the local cache
     * and emits them as a stream of Frontend.MultiRoute instances.
     *
     * @property guideId Identifier of Guide to get multi-destination routes of.
     * @property database Lambda returning the database to query.
     */
    private class MultiRouteList(
        private val database: () -> SQLiteDatabase,
        private val guideId: Long
    ) : ObservableOnSubscribe<Frontend.MultiRoute> {

        // The lambda runs at most once, on the first read of db, and both the route query and
        // every destination query share that one database.
        private val lazyDatabase = lazy(database)
        private val db: SQLiteDatabase get() = lazyDatabase.value

        /**
         * Returns tags of destinations visited by the multi-destination route,
         * queried from the local cache.
         *
         * @param mrid Identifier of multi-destination route to query details of.
         * @return Tags of destinations visited by the multi-destination route,
         * null if an error occurred while querying.
         */
        fun getDestinationTags(mrid: Int): List<String>? =
            """
                SELECT
                    tag_id
                FROM ${Tables.MultiRouteDestinations.tableName}
                WHERE route_id = @mrid 
                ORDER BY ord;
                """
                .trimIndent()
                .let {
                    // Any query failure is logged and turned into null, never rethrown, so one
                    // broken route cannot end the outer stream.
                    runCatching {
                        // Closes the cursor even when reading a row throws.
                        db.rawQuery(it, arrayOf(mrid)).use { c ->
                            val cursors = Cursors(c)
                            // Walks the result row by row until the cursor is exhausted.
                            generateSequence { if (!cursors.moveToNext()) null else cursors }
                                .map { cursor -> cursor.getString("tag_id") }
                                .toList()
                        }
                    }.onFailure { ex ->
                        Timber.e(ex, "Error while querying local cache for multi-route destination details.")
                    }
                }.getOrNull()

        override fun subscribe(observer: ObservableEmitter<Frontend.MultiRoute>) {
            // Throws IllegalStateException on the main thread; Observable.create hands it to
            // onError. subscribeOn(io) in the loaders keeps this from firing.
            Preconditions.checkState(
                Looper.getMainLooper().thread != Thread.currentThread()
            )

            Timber.d("Querying local cache for guide (%d)'s categories.", guideId)
            val tables = Tables.MultiRoute
            """
                SELECT 
                    id, 
                    name,
                    description,
                    resumable
                FROM ${tables.tableName}
                WHERE building_id = @gid;
                """
                .trimIndent()
                .let {
                    @Suppress("TooGenericExceptionCaught")
                    runCatching {
                        // Runs inside runCatching, so a failure here reaches the observer as an
                        // error and no row is queried.
                        Databases(db).requireAll(true, tables.tableName, Tables.MultiRouteDestinations.tableName)
                        // guideId is the only argument and binds to @gid by position; use closes
                        // the cursor even if a row throws.
                        db.rawQuery(it, arrayOf(guideId)).use { c ->
                            val cursors = Cursors(c)
                            // The same Cursors instance is yielded each step, so each row must be
                            // read inside forEach before the next move.
                            generateSequence { if (!cursors.moveToNext()) null else cursors }.forEach { cursor ->
                                val id = cursor.getInt("id")
                                val name = cursor.getString("name")
                                val info = cursor.tryString("description")
                                // Runs a second query while the outer cursor is still open. A null
                                // result here makes loadMultiRoutes filter the route out rather
                                // than fail the whole list.
                                val destinations = getDestinationTags(id)
                                // A missing or null resumable column counts as not resumable.
                                val isResumable = cursor.tryBoolean("resumable") ?: false
                                observer.onNext(Frontend.MultiRoute(id, name, info, destinations, isResumable))
                            }
                        }
                    }.onSuccess {
                        // Completes only after every row was emitted without an exception.
                        observer.onComplete()
                    }.onFailure { ex ->
                        Timber.e(ex, "Error while querying local cache for multi-destination routes of Guide '%d'.", guideId)
                        // tryOnError skips delivery when the downstream is already disposed, so
                        // the error does not become undeliverable.
                        observer.tryOnError(ex)
                    }
                }
        }
    }

    /**
     * An Observable provider which, when subscribed to,
     * sequentially loads the destinations of the multi-destination route from the local cache
     * and emits them as a stream of (destination tag, order) pairs.
     *
     * Once disposed, the remaining rows are no longer emitted.
     *
     * @property routeId Identifier of the multi-destination route.
     * @property database Lambda returning the database to query.
     */
    class MultiRouteDestinations(
        private val routeId: Int,
        private val database: () -> SQLiteDatabase
    ) : ObservableOnSubscribe<Pair<String, Int>>, Disposable {
        @Volatile
        private var disposed = false

        override fun dispose() {
            disposed = true
        }

        override fun isDisposed(): Boolean = disposed

        override fun subscribe(observer: ObservableEmitter<Pair<String, Int>>) {
            // Throws IllegalStateException on the main thread; subscribeOn(io) in loadMultiRoute
            // keeps this from firing.
            Preconditions.checkState(
                Looper.getMainLooper().thread != Thread.currentThread()
            )

            Timber.d("Querying local cache for multi-route with routeId (%d).", routeId)
            // Downstream disposal now calls dispose() below, which stops the remaining rows from
            // being emitted.
            observer.setDisposable(this)
            """
                SELECT 
                    tag_id,
                    ord
                FROM ${Tables.MultiRouteDestinations.tableName}
                WHERE route_id = @mrid 
                ORDER BY ord;
                """
                .trimIndent()
                .let {
                    @Suppress("TooGenericExceptionCaught")
                    runCatching {
                        // routeId binds to @mrid by position.
                        database().rawQuery(it, arrayOf(routeId)).use { c ->
                            val cursors = Cursors(c)
                            // After disposal, rows are still read through to the end but no longer
                            // emitted.
                            generateSequence { if (!cursors.moveToNext()) null else cursors }.forEach { cursor ->
                                if (!disposed) {
                                    observer.onNext(cursor.getString("tag_id") to cursor.getInt("ord"))
                                }
                            }
                        }
                    }.onSuccess {
                        // Completes only after every row was walked without an exception.
                        observer.onComplete()
                    }.onFailure { ex ->
                        Timber.e(ex, "Error while querying local cache for multi-destination route with ID '%d'.", routeId)
                        // tryOnError skips delivery when the downstream is already disposed, so
                        // the error does not become undeliverable.
                        observer.tryOnError(ex)
                    }
                }
        }
    }
}
