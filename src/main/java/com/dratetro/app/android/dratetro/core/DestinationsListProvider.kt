/*
 * Reads a Guide's destinations from the cache database with raw SQL and hands them to RxJava
 * observers, working on the io scheduler. Each DestinationProvider subclass supplies only a WHERE
 * condition and its arguments. The base class runs one shared SELECT over the tag details and
 * emits a Destination per row, with the distance from a given position. loadCategories builds each
 * category and fills it by running the Category provider synchronously; callers asking with equal
 * Params at the same time are gathered in semaphore, so only the first one starts the query. Saved
 * destinations live in their own table, which is created if missing before every read or write.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.base.data.Location
import com.dratetro.base.util.LatLongUtils
import com.google.common.collect.Multimap
import com.google.common.collect.Multimaps
import com.google.common.collect.ArrayListMultimap
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * Destinations of a Guide from the cache: single Tags, the categories with their destinations,
 * quick destinations of a Tag, and the destinations the user saved (places and locations).
 */
class DestinationsListProvider(private val context: Context) {

    /**
     * What a category list is loaded for; observers waiting for the same list share one query.
     */
    data class Params(val guideID: Long, val location: Location?, val regionID: Int?)

    /**
     * Lists the observers waiting for each category list. The first observer put under a key
     * starts the load, and later ones are only added. Keys compare as data class values, so
     * equality also depends on Location's equals.
     */
    val semaphore: Multimap<Params, SingleObserver<List<Frontend.Category>>> =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create())

    /**
     * Looked up anew on each call. The writable database also serves the read-only queries.
     */
    private fun cacheDatabase(): SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase

    /**
     * Emits the destinations that [DestinationProvider.query] finds.
     */
    sealed class DestinationProvider(
            protected val database: () -> SQLiteDatabase,
            protected val guideID: Long?,
            protected val location: Location?
    ) : ObservableOnSubscribe<Frontend.Destination> {

        protected abstract fun query(): Pair<String, Array<String>>

        /**
         * If query() or the SQL throws, Observable.create delivers the exception to onError.
         */
        override fun subscribe(emitter: ObservableEmitter<Frontend.Destination>) {
            val (selection, arguments) = query()
            database().rawQuery("""
                    SELECT t.id, t.building_id, t.floor, t.lat, t.lon, t.displayname
                    FROM ${Tables.Tag.Details.tableName} AS t
                    WHERE $selection
                """.trimIndent(), arguments).use { cursor ->
                val cursors = Cursors(cursor)
                // Stops reading rows as soon as the subscriber has disposed.
                while (cursor.moveToNext() && !emitter.isDisposed) {
                    // A null floor counts as floor 0.
                    val position = Location(cursors.getDouble("lat"), cursors.getDouble("lon"), cursors.tryInt("floor") ?: 0)
                    // The distance stays null when there is no position, and also when the
                    // position is exactly 0.0/0.0, which counts as unknown. The distance is
                    // measured from the given position to the row's coordinates, passing longitude
                    // before latitude.
                    emitter.onNext(Frontend.Destination(
                            cursors.getString("id"),
                            cursors.tryString("displayname"),
                            location?.takeUnless { it.latitude == 0.0 && it.longitude == 0.0 }
                                    ?.let { LatLongUtils.distance(it.longitude, it.latitude, position.longitude, position.latitude) },
                            position,
                            null,
                            cursors.tryLong("building_id")
                    ))
                }
            }
            // Any events sent after disposal are dropped by the emitter.
            emitter.onComplete()
        }

        /**
         * The condition (and argument) limiting to the Tags of a region; none without one.
         */
        protected fun inRegion(regionID: Int?) = if (regionID != null && regionID > 0)
            " AND t.id IN (SELECT tag_id FROM ${Tables.Region.Tag.tableName} WHERE region_id = @rid)" to arrayOf(regionID.toString())
        else "" to arrayOf<String>()

        /**
         * One Tag.
         */
        class Tag(database: () -> SQLiteDatabase, private val tag: String, location: Location?) :
                DestinationProvider(database, null, location) {
            // Matches only by ID and sets no Guide condition, so guideID stays null.
            override fun query() = "t.id = @tag" to arrayOf(tag)
        }

        /**
         * The Tag of the room with the external identifier.
         */
        class ExternalIdentifier(database: () -> SQLiteDatabase, private val externalID: String, location: Location?) :
                DestinationProvider(database, null, location) {
            /**
             * One external identifier can lead to several Tags through the room join.
             * loadDestinationByExtID therefore keeps only the first.
             */
            override fun query() = """t.id IN (
                    SELECT rt.tag_id FROM ${Tables.Room.tableName} AS r
                    INNER JOIN ${Tables.Room.Tag.tableName} AS rt ON (rt.room_id = r.id)
                    WHERE r.external_identifier = @ext)""" to arrayOf(externalID)
        }

        /**
         * The named Tags of a Guide's category (its Tags carry the category's keyword), in the region
         * if one is given.
         */
        class Category(database: () -> SQLiteDatabase, guideID: Long, location: Location?, private val categoryKey: String, private val regionID: Int?) :
                DestinationProvider(database, guideID, location) {
            override fun query() = inRegion(regionID).let { (region, regionArguments) ->
                """t.building_id = @gid AND t.displayname IS NOT NULL AND t.id IN (
                    SELECT thk.tag_id FROM ${Tables.Tag.Keywords.tableName} AS thk
                    INNER JOIN ${Tables.Keyword.tableName} AS k ON (k.id = thk.keyword_id)
                    WHERE k.keyword = @key)$region
                    ORDER BY t.displayname""" to arrayOf(guideID.toString(), categoryKey, *regionArguments)
            }
        }

        /**
         * The quick destinations of a Tag (those of its parent when it has none of its own).
         */
        class Quick(database: () -> SQLiteDatabase, private val tagID: String, location: Location?, private val regionID: Int?) :
                DestinationProvider(database, null, location) {
            /**
             * COALESCE picks the Tag's own ID when it has at least one quick destination row, else
             * its parent's ID. Example: Tag A has no rows and parent P, so the rows of P are used.
             * When neither exists the comparison is with NULL, and the list is empty.
             */
            override fun query() = inRegion(regionID).let { (region, regionArguments) ->
                """t.displayname IS NOT NULL AND t.id IN (
                    SELECT q.destination FROM ${Tables.Tag.QuickDestination.tableName} AS q
                    WHERE q.tag_id = COALESCE(
                        (SELECT tag_id FROM ${Tables.Tag.QuickDestination.tableName} WHERE tag_id = @tid LIMIT 1),
                        (SELECT parent_id FROM ${Tables.Tag.tableName} WHERE id = @tid)))$region
                    ORDER BY t.displayname""" to arrayOf(tagID, *regionArguments)
            }
        }
    }

    /**
     * No row is turned into a NoSuchElementException on onError. Several rows with the same ID
     * would all be emitted.
     */
    fun loadDestination(observer: Observer<Frontend.Destination>, tag: String, userPosition: Location? = null) {
        Observable.create(DestinationProvider.Tag(::cacheDatabase, tag, userPosition))
                .switchIfEmpty(Observable.error(NoSuchElementException("No destination '$tag'")))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * take(1) keeps the first matching row. The query has no ORDER BY, so which row comes first is
     * not fixed.
     */
    fun loadDestinationByExtID(observer: Observer<Frontend.Destination>, externalID: String, userPosition: Location?) {
        Observable.create(DestinationProvider.ExternalIdentifier(::cacheDatabase, externalID, userPosition))
                .take(1)
                .switchIfEmpty(Observable.error(NoSuchElementException("No destination with external identifier '$externalID'")))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * No quick destinations give an empty list, not an error.
     */
    fun loadQuickDestinations(observer: Observer<List<Frontend.Destination>>, tagID: String, userPosition: Location?, regionID: Int?) {
        Observable.create(DestinationProvider.Quick(::cacheDatabase, tagID, userPosition, regionID))
                .toList().toObservable()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * The visible categories of a Guide with their destinations; empty categories are left out.
     * Who asks for a list already being loaded gets that list.
     */
    fun loadCategories(observer: SingleObserver<List<Frontend.Category>>, guideID: Long, userPosition: Location?, regionID: Int?) {
        val params = Params(guideID, userPosition, regionID)
        // Checking and adding in one synchronized block keeps two callers from both seeing an
        // empty list. Example: A and B ask with equal Params; A finds none waiting and starts the
        // query, while B finds A and only waits.
        val first = synchronized(semaphore) {
            semaphore.get(params).isEmpty().also { semaphore.put(params, observer) }
        }
        // Later callers return here; delivering the result to all gathered observers is left to
        // the notifier objects given this and params.
        if (!first) return
        // The query runs once, for the first caller only.
        Single.fromCallable { categories(params) }
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnSubscribe(LoadCategoriesSubscribedNotifier(this, params))
                .subscribe(LoadCategoriesSuccessNotifier(this, params), LoadCategoriesErrorNotifier(this, params))
    }

    private fun categories(params: Params): List<Frontend.Category> {
        val database = cacheDatabase()
        val categories = mutableListOf<Frontend.Category>()
        // Categories whose visible flag is NULL count as visible. GROUP BY keeps one row per
        // category even when the image joins match several rows.
        database.rawQuery("""
                SELECT c.category_id, c.category_name, c.category_handle, i.path, i.updated
                FROM ${Tables.Guide.Categories.tableName} AS bhc
                INNER JOIN ${Tables.Category.tableName} AS c ON (c.category_id = bhc.category_id)
                LEFT OUTER JOIN ${Tables.Category.Image.tableName} AS chi ON (chi.category_key = c.category_handle AND chi.guide_id = bhc.building_id)
                LEFT OUTER JOIN ${Tables.Images.tableName} AS i ON (i.id = chi.image_id)
                WHERE bhc.building_id = @gid AND (bhc.visible IS NULL OR bhc.visible != 0)
                GROUP BY c.category_id
                ORDER BY c.category_name
            """.trimIndent(), arrayOf(params.guideID.toString())).use { cursor ->
            val cursors = Cursors(cursor)
            while (cursor.moveToNext()) {
                val key = cursors.getString("category_handle")
                // The index is taken before filtering, so kept categories keep their position
                // among all rows. Example: 0 and 2 remain when 1 is dropped. A missing name falls
                // back to the handle. The destinations are loaded with blockingGet on this same
                // thread and the same database.
                categories.add(Frontend.Category(
                        cursors.getInt("category_id"),
                        categories.size,
                        key,
                        cursors.tryString("category_name") ?: key,
                        Backend.Imagery(square = cursors.tryString("path"), updateInstant = cursors.tryInstant("updated")),
                        Observable.create(DestinationProvider.Category({ database }, params.guideID, params.location, key, params.regionID))
                                .toList().blockingGet()
                ))
            }
        }
        // The filter runs after numbering, which is why indexes can have gaps.
        return categories.filter(NonEmptyCategoryFilter)
    }

    /**
     * The destinations the user saved in the Guide.
     */
    @JvmOverloads
    fun loadSavedDestinations(observer: SingleObserver<List<Frontend.Favourite>>, guideID: Long, userPosition: Location? = null,
                              database: () -> SQLiteDatabase = ::cacheDatabase) {
        // The database is passed as a function and called inside fromCallable, so it is opened on
        // the io thread.
        Single.fromCallable { savedDestinations(database(), guideID, userPosition) }
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Emits the saved destination of the Tag, if it is saved.
     */
    fun loadSavedDestination(observer: Observer<Frontend.Favourite>, guideID: Long, tag: String) {
        // Reads all saved destinations of the Guide and keeps those mapped to the tag, without
        // distances. Nothing saved for the tag just completes.
        Single.fromCallable { savedDestinations(cacheDatabase(), guideID, null) }
                .flattenAsObservable { it }
                .filter { SavedDestinationTagMapper(it) == tag }
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(observer)
    }

    private fun savedDestinations(database: SQLiteDatabase, guideID: Long, userPosition: Location?): List<Frontend.Favourite> {
        // Creating the table first lets a fresh database answer with an empty list instead of
        // failing.
        createSavedTable(database)
        val favourites = mutableListOf<Frontend.Favourite>()
        database.rawQuery("SELECT id, tag, name, lat, lon, floor, saved FROM $SAVED_TABLE WHERE guide_id = @gid ORDER BY saved DESC",
                arrayOf(guideID.toString())).use { cursor ->
            val cursors = Cursors(cursor)
            while (cursor.moveToNext()) {
                // A row without a latitude has no location, and then no distance. Here, unlike
                // DestinationProvider, a 0.0/0.0 position is not treated as unknown.
                val location = cursors.tryDouble("lat")?.let { Location(it, cursors.getDouble("lon"), cursors.tryInt("floor") ?: 0) }
                favourites.add(Frontend.Favourite(cursors.getInt("id"), Frontend.Destination(
                        cursors.getString("tag"),
                        cursors.tryString("name"),
                        location?.let { target -> userPosition?.let { LatLongUtils.distance(it.longitude, it.latitude, target.longitude, target.latitude) } },
                        location,
                        null,
                        guideID,
                        cursors.tryInstant("saved")
                )))
            }
        }
        return favourites
    }

    /**
     * Saves a destination: a Tag (its name and location taken from the Guide) or a location
     * without Tag. Answers the ID of the saved destination.
     */
    fun saveDestination(observer: SingleObserver<Int>, destination: Frontend.Destination) {
        Single.fromCallable {
            val database = cacheDatabase()
            createSavedTable(database)
            // An empty tag means a plain location. Any other tag must exist in the Guide, and its
            // first matching row is used; blockingGet gives null when none matches.
            val known = destination.tag.takeIf { it.isNotEmpty() }?.let {
                Observable.create(DestinationProvider.Tag(SaveDestinationTagDatabase1(database), it, null)).firstElement().blockingGet()
            }
            // A failed require throws IllegalArgumentException, which reaches the observer through
            // onError.
            require(destination.tag.isEmpty() || known != null) { "No destination '${destination.tag}' in the Guide" }
            // A known Tag's location wins over the one given.
            val location = known?.location ?: destination.location ?: throw IllegalArgumentException("Destination without location")
            database.insert(SAVED_TABLE, null, ContentValues().apply {
                // The destination's own guideID wins; otherwise the Tag's building_id is used.
                put("guide_id", destination.guideID ?: known?.guideID)
                put("tag", destination.tag)
                put("name", destination.name ?: known?.name)
                put("lat", location.latitude)
                put("lon", location.longitude)
                put("floor", location.floor)
                // Stored as an ISO-8601 UTC string.
                put("saved", Instant.now(Clock.systemUTC()).toString())
            }).takeIf { it >= 0 }?.toInt() ?: throw IllegalStateException("Failed to save '${destination.tag}'")
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(observer)
    }

    /**
     * Gives true only when a row with this ID existed.
     */
    fun editSavedDestination(observer: SingleObserver<Boolean>, id: Int, name: String) = changeSaved(observer) { database ->
        database.update(SAVED_TABLE, ContentValues().apply { put("name", name) }, "id = @id", arrayOf(id.toString()))
    }

    fun deleteSavedDestinations(observer: SingleObserver<Boolean>, id: Int) = changeSaved(observer) { database ->
        database.delete(SAVED_TABLE, "id = @id", arrayOf(id.toString()))
    }

    /**
     * Answers whether the change touched a saved destination.
     */
    private fun changeSaved(observer: SingleObserver<Boolean>, change: (SQLiteDatabase) -> Int) {
        Single.fromCallable {
            val database = SaveDestinationTagDatabase2(cacheDatabase())()
            // On a fresh database this makes update and delete touch 0 rows and answer false,
            // instead of failing on a missing table.
            createSavedTable(database)
            change(database) > 0
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(observer)
    }

    /**
     * guide_id, tag and saved are NOT NULL; a plain location is stored with an empty tag.
     * AUTOINCREMENT keeps IDs of deleted rows from being reused.
     */
    private fun createSavedTable(database: SQLiteDatabase) = database.execSQL("""
            CREATE TABLE IF NOT EXISTS $SAVED_TABLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                guide_id INTEGER NOT NULL,
                tag TEXT NOT NULL,
                name TEXT,
                lat REAL,
                lon REAL,
                floor INTEGER,
                saved TEXT NOT NULL
            )
        """.trimIndent())

    /**
     * Instances are obtained through SingletonHolder with DestinationsListProviderFactory.
     */
    companion object : SingletonHolder<DestinationsListProvider, Context>(DestinationsListProviderFactory) {
        /**
         * The user's saved destinations (kept apart from the Guide content, which updates replace).
         */
        private const val SAVED_TABLE = "saved_destination"
    }
}
