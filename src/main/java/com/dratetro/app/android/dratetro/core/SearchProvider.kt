/*
 * Searches a Guide's destinations offline through a search table built in the cache database, and
 * online through the unified backend, searches for Guides, and reads a Guide's quick searches.
 * updateSearch fills the search table from the Guide's tag details and keywords, and
 * searchDestination reads that table back, so it only finds what the last rebuild wrote. Each
 * search method runs its work on an io scheduler inside a Single and hands the list to the
 * caller's Observer. The backend searches share call() for error handling, and all searches share
 * distance() to rank results by the user's position.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.Errors
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder
import com.dratetro.base.data.Location
import com.dratetro.base.util.LatLongUtils
import io.reactivex.Completable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Search in a Guide (through its search index in the cache, or through the backend) and for
 * Guides, and the quick searches a Guide offers.
 */
class SearchProvider private constructor(private val context: Context) {

    /**
     * Fetched anew on each call from DataHub rather than kept in a field.
     */
    private fun cacheDatabase(): SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase

    /**
     * (Re)builds the search index of a Guide from its named Tags and their keywords.
     */
    fun updateSearch(guideID: Int, database: SQLiteDatabase): Completable = Completable.fromAction {
        // Completable.fromAction defers all of this until subscription, and it runs on the
        // subscribing thread.
        Timber.d("Building search index of Guide %d", guideID)
        Tables.Search.create(database)
        // Removes the Guide's old rows first, so a rebuild replaces the rows instead of adding
        // duplicates; the delete needs the table that the line above handles.
        database.delete(Tables.Search.tableName,
                "tag_id IN (SELECT id FROM ${Tables.Tag.tableName} WHERE building_id = @gid)", arrayOf(guideID.toString()))
        // Writes one row per tag, with its keywords joined by spaces. The left joins keep tags
        // without keywords, whose keyword column is then NULL. Tags with no displayname, or with
        // hideFromSearch set to '1' or 'true', are skipped; a NULL flag counts as '0'.
        database.execSQL("""
                INSERT INTO ${Tables.Search.tableName} (tag_id, displayname, description, keyword, lat, lon, floor)
                SELECT t.id, t.displayname, t.description, group_concat(k.keyword, ' '), t.lat, t.lon, t.floor
                FROM ${Tables.Tag.Details.tableName} AS t
                LEFT OUTER JOIN ${Tables.Tag.Keywords.tableName} AS thk ON (thk.tag_id = t.id)
                LEFT OUTER JOIN ${Tables.Keyword.tableName} AS k ON (k.id = thk.keyword_id)
                WHERE t.building_id = ? AND t.displayname IS NOT NULL AND COALESCE(t.hideFromSearch, '0') NOT IN ('1', 'true')
                GROUP BY t.id
            """.trimIndent(), arrayOf<Any>(guideID))
    }

    /**
     * Destinations of the Guide whose name, keywords or description contain the term; names
     * starting with it come first, then the nearest.
     */
    fun searchDestination(observer: Observer<List<Frontend.Destination>>, guideID: Long, term: String, limit: Int? = null, userPosition: Location?) {
        // Logging the search is wrapped in runCatching, so a failure to record it is only logged
        // and does not stop the query.
        Single.fromCallable {
            runCatching { DataHub.getDataHub(context).logSearchRequest(term) }.onFailure { Timber.w(it, "Failed to record search") }
            // For a term like " caf " this gives "%caf%" (a contains match) and the prefix
            // argument "caf%". SQLite numbers the named parameters by first appearance, so @start,
            // @gid and @term take the three arguments in that order, and the repeated @term reuses
            // the third.
            val pattern = "%${term.trim()}%"
            cacheDatabase().rawQuery("""
                    SELECT s.tag_id, s.displayname, s.lat, s.lon, s.floor, (s.displayname LIKE @start) AS prefix
                    FROM ${Tables.Search.tableName} AS s
                    INNER JOIN ${Tables.Tag.tableName} AS t ON (t.id = s.tag_id)
                    WHERE t.building_id = @gid AND (s.displayname LIKE @term OR s.keyword LIKE @term OR s.description LIKE @term)
                """.trimIndent(), arrayOf("${term.trim()}%", guideID.toString(), pattern)).use { cursor ->
                val cursors = Cursors(cursor)
                // Each hit is paired with whether its name starts with the term, which the sort
                // below puts first.
                val found = mutableListOf<Pair<Boolean, Frontend.Destination>>()
                while (cursor.moveToNext()) {
                    // A missing floor is read as floor 0.
                    val location = Location(cursors.getDouble("lat"), cursors.getDouble("lon"), cursors.tryInt("floor") ?: 0)
                    found.add((cursors.tryInt("prefix") == 1) to Frontend.Destination(cursors.getString("tag_id"), cursors.tryString("displayname"),
                            distance(userPosition, location), location, null, guideID))
                }
                // false sorts before true, so prefix matches come first, then the nearest, with an
                // unknown distance last, then by name. A null or non-positive limit returns every
                // hit.
                found.sortedWith(compareBy({ !it.first }, { it.second.distance ?: Double.MAX_VALUE }, { it.second.name }))
                        .map { it.second }
                        .let { if (limit != null && limit > 0) it.take(limit) else it }
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toObservable().subscribe(observer)
    }

    /**
     * Guides whose name or address match the term (SearchListOfBuildings), the nearest first.
     */
    fun searchGuides(observer: Observer<List<Backend.GuideAbstract>>, term: String, userPosition: Location?) {
        // The backend reply comes as lists of Guides, which are flattened into one list. sortedBy
        // is stable, so Guides without a distance keep the backend's order at the end.
        Single.fromCallable {
            val result = call(UnifiedBackendRequest.GuideSearchFunction(term))
            @Suppress("UNCHECKED_CAST")
            (result.get(Builder.Function.GUIDE_SEARCH) as List<List<Backend.GuideAbstract>>).flatten()
                    .sortedBy { guide -> distance(userPosition, Location(guide.position.lat, guide.position.lon, 0)) ?: Double.MAX_VALUE }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toObservable().subscribe(observer)
    }

    /**
     * Searches the Guide in the backend (Search): its destinations, followed by what the search
     * providers found.
     */
    fun searchDestinationOnline(observer: Observer<List<Any>>, guideID: Int, term: String, userPosition: Location?) {
        // Sends the account token and secret from Preferences with the request.
        Single.fromCallable {
            val result = call(UnifiedBackendRequest.SearchFunction(guideID, term,
                    Preferences.ACCOUNT_TOKEN.getString(context), Preferences.ACCOUNT_SECRET.getString(context)))
            // Unsuccessful or empty search results are dropped by mapNotNull. The standard hits
            // become Destinations, and the providers' results are appended after them unchanged,
            // which is why the list is typed Any.
            val search = result.get(Builder.Function.SEARCH).filterIsInstance<UnifiedBackendRequest.SearchFunction.Result>().mapNotNull { it.result }
            search.flatMap { it.standard }.map { standard ->
                val features = standard.attributes.features
                val location = Location(features.latitude, features.longitude, features.floor)
                Frontend.Destination(standard.tag, features.name, distance(userPosition, location), location,
                        standard.image?.let { Backend.Imagery(square = it) }, standard.attributes.guideID.toLong())
            } + search.flatMap { it.providers }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toObservable().subscribe(observer)
    }

    /**
     * The quick searches of a Guide.
     */
    fun loadQuickSearch(observer: Observer<List<Frontend.QuickSearch>>, guideID: Long) {
        // Rows come back in id order.
        Single.fromCallable {
            cacheDatabase().rawQuery("""
                    SELECT name, value, image, extension, building_id
                    FROM ${Tables.Guide.QuickSearch.tableName}
                    WHERE building_id = @gid
                    ORDER BY id
                """.trimIndent(), arrayOf(guideID.toString())).use { cursor ->
                val cursors = Cursors(cursor)
                // The sequence yields the same Cursors wrapper for every row, and map reads it
                // before the next moveToNext. toList runs inside use, while the cursor is still
                // open. The image becomes "icon.png" for image "icon" with extension "png", "icon"
                // without an extension, and null without an image.
                generateSequence { if (cursor.moveToNext()) cursors else null }.map {
                    // The search term is the value, the name describes it
                    Frontend.QuickSearch(
                            it.getString("value"),
                            null,
                            it.tryString("name") ?: "",
                            it.tryString("image")?.let { image -> it.tryString("extension")?.let { extension -> "$image.$extension" } ?: image },
                            it.getInt("building_id")
                    )
                }.toList()
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toObservable().subscribe(observer)
    }

    /**
     * Turns each kind of failure into an exception that the Single delivers as an error. If no
     * response is built, it throws IllegalStateException. An unsuccessful HTTP reply gives
     * ApiError with the HTTP code. A missing or unsuccessful body gives ApiError with the body's
     * code, or 0 and "Search failed" when the body is missing.
     */
    private fun call(function: UnifiedBackendRequest.BackendFunction<*>): UnifiedBackendRequest.StrictResponse {
        val response = Builder().add(function).execute(context) ?: throw IllegalStateException("No search request")
        val body = response.body()
        return when {
            !response.isSuccessful -> throw Errors.ApiError(response.code(), response.message())
            body == null || !body.isSuccessful -> throw Errors.ApiError(body?.code ?: 0, body?.message ?: "Search failed")
            else -> body
        }
    }

    /**
     * A position of exactly 0,0 counts as unknown, as does a null one, and gives a null distance.
     * LatLongUtils takes longitude before latitude.
     */
    private fun distance(from: Location?, to: Location): Double? =
            from?.takeUnless { it.latitude == 0.0 && it.longitude == 0.0 }
                    ?.let { LatLongUtils.distance(it.longitude, it.latitude, to.longitude, to.latitude) }

    /**
     * The instance is built from the application context, whatever context the caller passes.
     */
    companion object : SingletonHolder<SearchProvider, Context>({ SearchProvider(it.applicationContext) })
}
