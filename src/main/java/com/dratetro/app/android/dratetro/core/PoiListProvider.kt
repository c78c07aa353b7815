/*
 * Loads the POIs of one guide and floor from the encrypted cache database and fills in missing
 * pictures by fetching category images. loadPoiList waits for ImageProvider.guideBundleSemaphore
 * to complete and then subscribes the caller's observer to poiList. poiList runs PoiCacheProvider
 * on the io scheduler to emit a single list, then passes that list through PoiImageMapper on the
 * same scheduler. PoiCacheProvider stops its row loop once its subscription is disposed.
 * PoiImageMapper blocks until its image downloads finish and writes the results into the POI
 * objects themselves.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.base.data.Image
import com.dratetro.base.data.Location
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Provides POI lists from the local cache.
 */
@Keep
class PoiListProvider @JvmOverloads constructor(
    private val context: Context,
    private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
) {

    /**
     * The inner Completable calls onComplete right after subscribing, and poiList works
     * asynchronously on io, so this chain completes before the POI list arrives; safeSubscribe
     * wraps the observer so exceptions it throws are not passed back into the source.
     */
    fun loadPoiList(observer: Observer<List<Frontend.Poi>>, guideID: Long, floor: Int) {
        Timber.i("Loading POI list for Guide '%d'.", guideID)

        ImageProvider.guideBundleSemaphore
            .andThen(Completable.create {
                poiList(guideID, floor)
                    .safeSubscribe(observer)
                it.onComplete()
            })
            .subscribe()
    }

    /**
     * The map step blocks an io thread while images download, so the list reaches subscribers with
     * imagery set for every category image that loaded.
     */
    fun poiList(guideID: Long, floor: Int): Observable<List<Frontend.Poi>> =
        Observable.create(PoiCacheProvider({database}, guideID, floor))
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .map(PoiImageMapper(context, {database}, guideID.toInt()))

    @VisibleForTesting
    class PoiCacheProvider(
        val database: () -> SQLiteDatabase,
        private val guideID: Long,
        private val floor: Int
    ) : ObservableOnSubscribe<List<Frontend.Poi>>, Disposable {

        // Volatile because dispose() can run on another thread than the one running the query loop
        // in subscribe, which reads this flag on every row and before emitting.
        @Volatile
        private var disposed = false

        // The lambda is first invoked when subscribe touches db, so the database is opened on the
        // io thread rather than at construction.
        private val db by lazy { database() }

        override fun dispose() {
            disposed = true
        }

        override fun isDisposed() = disposed

        override fun subscribe(observer: ObservableEmitter<List<Frontend.Poi>>) {
            // Throws IllegalArgumentException when run on the main thread; this check is outside
            // the try below, so it is neither logged nor passed to tryOnError here.
            require(
                Looper.getMainLooper().thread != Thread.currentThread()
            )

            Timber.d("Querying local cache for POIs.")

            // Registers this object with the emitter so that disposing the downstream subscription
            // calls dispose() and sets the flag that ends the loop.
            observer.setDisposable(this)

            Tables.Images.create(db)
            Tables.POI.Image.create(db)
            Tables.Tag.Details.create(db)
            val resultList = mutableListOf<Frontend.Poi>()

            // Every cursor opened in the try is collected here so the finally block closes it
            // after success, failure or disposal.
            val cleanableCursors = mutableListOf<Cursor>()

            try {
                Databases(db).requireAll(
                    true,
                    Tables.Keyword.tableName,
                    Tables.Category.tableName,
                    Tables.Guide.Categories.tableName,
                    Tables.POI.Image.tableName,
                    Tables.Images.tableName,
                    Tables.Tag.Keywords.tableName,
                    Tables.Tag.Details.tableName
                )
                val bhcTable = Tables.Guide.Categories.tableName
                val cTable = Tables.Category.tableName
                val kTable = Tables.Keyword.tableName
                val thkTable = Tables.Tag.Keywords.tableName
                val tTable = Tables.Tag.Details.tableName

                // Walks from guide categories through category handle, keyword and tag-keyword
                // link to the tag rows; tha1 optionally names an override image category and tha2
                // holds the show-while-navigating flag. chi uses the override category's handle
                // when present, else the tag's own handle (COALESCE). SVG images are filtered out,
                // but rows with no image pass because i.format is NULL. GROUP BY t.id leaves one
                // row per tag when it sits in several categories. @gid occurs first, so SQLite
                // gives it index 1 and @floor index 2, matching arrayOf(guideID, floor).
                val sql = """ 
                    SELECT DISTINCT 
                        t.id, 
                        t.building_id, 
                        t.floor, 
                        t.lat, 
                        t.lon, 
                        t.displayname, 
                        t.clusterPriority, 
                        t.showPoiTitle, 
                        t.mapImageType, 
                        t.iconSize,
                        c.category_handle,
                        tha2.attribute_value,
                        bhc.category_id,
                        categories.category_handle AS forceImageCategory,
                        i.path,
                        i.updated
                    FROM $bhcTable AS bhc 
                    INNER JOIN $cTable AS c ON (c.category_id = bhc.category_id)
                    INNER JOIN $kTable AS k ON (k.keyword = c.category_handle) 
                    INNER JOIN $thkTable AS thk ON (thk.keyword_id = k.id) 
                    INNER JOIN $tTable AS t ON (t.id = thk.tag_id)
                    LEFT OUTER JOIN ${Tables.Tag.Attributes.tableName} AS tha1 ON (t.id = tha1.tag_id AND tha1.attribute_name = '${Tables.Tag.Attributes.Name.IMAGE_CATEGORY}')
                    LEFT OUTER JOIN ${Tables.Tag.Attributes.tableName} AS tha2 ON (t.id = tha2.tag_id AND tha2.attribute_name = '${Tables.Tag.Attributes.Name.SHOW_WHILE_NAVIGATING}')
                    LEFT OUTER JOIN categories ON (tha1.attribute_value = categories.category_id)
                    LEFT OUTER JOIN ${Tables.Category.Image.tableName} AS chi ON (chi.category_key = COALESCE(categories.category_handle, c.category_handle) AND chi.guide_id = @gid)
                    LEFT OUTER JOIN ${Tables.Images.tableName} AS i ON (i.id = chi.image_id)
                    WHERE 
                        bhc.building_id = @gid 
                        AND t.building_id = @gid
                        AND t.floor = @floor
                        AND (i.format IS NULL OR i.format != '${Tables.Images.Format.SVG.name}')
                    GROUP BY t.id
                    """.trimIndent()

                val poiCursor = Cursors(db.rawQuery(sql, arrayOf(guideID, floor)))
                cleanableCursors.add(poiCursor.cursor)

                // A disposal mid-loop stops reading rows, and the partial list is then never
                // emitted.
                while (poiCursor.cursor.moveToNext() && !disposed) {
                    val id = poiCursor.getString("id")
                    val name = poiCursor.tryString("displayname")

                    val image = poiCursor.getString("category_handle")
                    // A tag whose own category handle is "a" and whose override category handle is
                    // "b" gets "b"; without an override it gets "a".
                    val forcedImage = poiCursor.tryString("forceImageCategory", defaultValue = image)!!

                    val location = Location(
                        poiCursor.getDouble("lat"),
                        poiCursor.getDouble("lon"),
                        poiCursor.getInt("floor")
                    )
                    val imagePath = poiCursor.tryString("path")
                    // Imagery is set only when a non-SVG image was joined; null leaves the POI for
                    // PoiImageMapper to fill.
                    val imagery = if (imagePath == null) null else Backend.Imagery(
                        square = imagePath,
                        updateInstant = poiCursor.tryInstant("updated")
                    )

                    resultList.add(
                        Frontend.Poi(
                            id,
                            name,
                            null,
                            forcedImage,
                            location,
                            imagery,
                            poiCursor.getInt("clusterPriority"),
                            poiCursor.tryBoolean("showPoiTitle") ?: false,
                            poiCursor.tryString("mapImageType"),
                            poiCursor.tryInt("iconSize"),
                            poiCursor.tryBoolean("attribute_value") ?: false
                        )
                    )
                }
                // onComplete is still called after disposal; the emitter drops signals once
                // disposed.
                if (!disposed)
                    observer.onNext(resultList)
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for guides.")
                // tryOnError returns false without delivering the error once the subscriber has
                // disposed; the finally block still runs after this return.
                observer.tryOnError(e)
                return
            } finally {
                cleanableCursors.forEach {
                    if (!it.isClosed)
                        it.close()
                }
            }
        }
    }

    /**
     * Downloads category images for POIs without imagery and returns the given list.
     */
    @VisibleForTesting
    class PoiImageMapper(
        context: Context,
        val database: () -> SQLiteDatabase,
        val guideID: Int
    ) : Function<List<Frontend.Poi>, List<Frontend.Poi>> {

        private val imageProvider = ImageProvider(context)

        /**
         * Only POIs with a non-empty category and an empty square image get a download; for
         * example, with three POIs of which one already has a path, two observables are merged.
         * Each download error becomes an empty stream, so one failure does not stop the others.
         * doOnNext writes the result into the POI's mutable imagery field. blockingSubscribe holds
         * the calling thread until all downloads end, and the same list instance is returned with
         * its elements changed.
         */
        override fun apply(pois: List<Frontend.Poi>): List<Frontend.Poi> {
            val downloadImageObservables = mutableListOf<Observable<Frontend.ImageResource>>()

            pois
                .filter { prio -> !prio.category.isNullOrEmpty() && prio.imagery?.square.isNullOrEmpty() }
                .forEach { prio ->

                    val obs = imageProvider
                        .getImageObservable(Image.Type.CATEGORY, guideID, prio.category!!, database())
                        .onErrorResumeNext(Observable.empty())

                    downloadImageObservables.add(
                        obs
                            .doOnNext { resourceUri ->
                                prio.imagery = Backend.Imagery(square = resourceUri.uri, updateInstant = resourceUri.updateInstant)
                            }
                    )
                }

            Timber.d("Downloading images for %d POIs", downloadImageObservables.size)

            Observable
                .merge(downloadImageObservables)
                .blockingSubscribe()

            return pois
        }
    }
}
