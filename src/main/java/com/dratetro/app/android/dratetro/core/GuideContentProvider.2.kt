/*
 * Gives the app access to Guide data kept in the encrypted cache database, and drives opening,
 * downloading and importing the Guide that belongs to a scanned Tag. openGuideObservable first
 * asks GuideIDCacheProvider for the Tag's Guide ID. On a miss it falls back to GuideDownloader,
 * which sends one batched backend request, imports the SQL, map and style results and emits the
 * Guide ID; GuideAddendumDownloader then fetches extra resources. The computed search, Region and
 * Beacon caches are rebuilt unless the APP_STATE_CACHE_PREPARED preference already holds that
 * Guide ID, and GuideCacheProvider2 then reads the finished Guide, which GuideOpened records as
 * the current one. The outer class is held in a companion singleton whose event observer is
 * replaced by each getInstance call that passes one, and CacheMaintainer refreshes the current
 * Guide during cache maintenance.
 */
package com.dratetro.app.android.dratetro.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.data.Region
import com.dratetro.app.android.dratetro.base.data.TagType
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.cache.provider.ImageBackendProvider
import com.dratetro.app.android.dratetro.core.error.FileSystemException
import com.dratetro.app.android.dratetro.core.networking.Errors
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.SemaphoreObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.AuthenticateFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.CampaignsFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.GuideContentFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.GuideInfoFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.GuideMapFileFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.GuideMapStyleFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.GuideModulesFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.LoginFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.TagInfoFunction
import com.dratetro.Dratetro
import com.dratetro.base.GuideContentUpdater
import com.dratetro.base.data.Event
import com.dratetro.base.data.Guide
import com.dratetro.base.data.MapBoundingBox
import com.dratetro.base.persistence.GuideModule
import com.google.common.base.Preconditions
import com.google.common.base.Splitter
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableSource
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.datetime.Instant
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

/**
 * Class to access Guide content such as search or navigation.
 */
@Keep
class GuideContentProvider private constructor(@Suppress("MemberVisibilityCanBePrivate") protected val context: Context, private var eventObserver: Observer<Event>?) {
    /**
     * Get accent color of Guide with specified ID from the cache database.
     */
    fun getAccentColor(guideID: Int): String? = getAccentColor(guideID, DataHub.getDataHub(context).cacheDatabase.readableDatabase)

    /**
     * Get accent color of Guide with specified ID.
     *
     * @param guideID ID of Guide of interest
     * @param database Database where to search
     * @return Hex representation of accent color, if present
     */
    fun getAccentColor(guideID: Int, database: SQLiteDatabase): String? = try {
        // Selects the ACCENT_COLOR option only when the same Guide's FORCE_COLOR option exists and
        // SQLite evaluates its value as a non-zero number. A missing FORCE_COLOR row, or a NULL or
        // zero value, yields no row, and the result is then null. Both @gid references are the
        // same named parameter, so the single argument binds the Guide ID to each of them. Any
        // failure, such as an absent feature table, also ends in null through the catch below.
        Cursors(Databases(database).rawQuery(("\n" +
                "                SELECT option_value\n" +
                "                FROM ${Tables.Guide.Feature.tableName} AS f\n" +
                "                WHERE\n" +
                "                    f.building_id = @gid AND\n" +
                "                    f.option_name = \"${Tables.Guide.Feature.Standard.ACCENT_COLOR.key}\" AND\n" +
                "                    (\n" +
                "                        SELECT option_value\n" +
                "                        FROM ${Tables.Guide.Feature.tableName}\n" +
                "                        WHERE\n" +
                "                            building_id = @gid AND\n" +
                "                            option_name = \"${Tables.Guide.Feature.Standard.FORCE_COLOR.key}\"\n" +
                "                    )\n" +
                "                LIMIT 1;\n" +
                "            ").trimIndent(), arrayOf(guideID.toString()))).tryString("option_value", true, true)
    } catch (e: Throwable) {
        // This includes null pointers, and thus suppresses them as an extra
        null
    }

    /**
     * Set Guide Map bounding box for later use in map magnet.
     */
    private val guideBounds = mutableMapOf<Int, MapBoundingBox>()

    /**
     * Retrieves Map bounding box for a Guide, if one was set this session.
     */
    fun getGuideBounds(guideID: Int) = guideBounds[guideID]

    /**
     * Set Map bounding box for a Guide.
     */
    fun setGuideBounds(guideID: Int, bounds: MapBoundingBox?) = if (bounds != null) guideBounds.put(guideID, bounds) else null

    /**
     * Get frequency, in seconds, that the app should check for Guide updates. Defaults to one hour.
     */

    fun getGuideUpdateInterval(guideID: Int, database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase) = Databases(database).singleLongValue(Tables.Guide.Feature.tableName,
            "option_value",
            "building_id = @gid AND option_name = @name",
            arrayOf(guideID.toString(), Tables.Guide.Feature.Standard.GUIDE_REFRESH_INTERVAL.key))?.takeIf {
        // Accept only values above (or same) 15 minutes
        it >= 900L
    }
            ?: 3600L

    /**
     * Get the route stickiness configured for a Guide, if any.
     */

    fun getRouteStickiness(guideID: Int, database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase) = Databases(database).singleDoubleValue(Tables.Guide.Feature.tableName,
            "option_value",
            "building_id = @gid AND option_name = @name",
            arrayOf(guideID.toString(), Tables.Guide.Feature.Standard.ROUTE_STICKINESS.key))

    /**
     * Decides whether room images from a Guide should be rounded or not.
     *
     * @return [true] if the images should be round, otherwise [false]
     */
    fun hasRoundedImages(guideID: Int) = hasRoundedImages(guideID, DataHub.getDataHub(context).cacheDatabase.readableDatabase)

    /**
     * Reads the room image rounding option of a Guide, defaulting to [true] if it is not set.
     */
    private fun hasRoundedImages(guideID: Int, database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase): Boolean {
        // Reads this Guide's ROUND_ROOM_IMAGES option from the feature table, matched by
        // building_id and option name.
        val roundImages = Databases(database).singleBooleanValue(Tables.Guide.Feature.tableName,
                "option_value",
                "building_id = @gid AND option_name = @name",
                arrayOf(guideID.toString(), Tables.Guide.Feature.Standard.ROUND_ROOM_IMAGES.key))
        // Logs the raw option before the default is applied, so the log shows null when nothing
        // usable was read.
        Timber.i("Guide configuration for room image rounding: %s", roundImages)
        // Any null result falls back to true, so Guides without the option get rounded room
        // images.
        return roundImages ?: true
    }

    /**
     * Helper method to load map cache and forward it to
     * [openGuide()][DratetroManager.openGuide] method for display.
     *
     * @param observer Observer to subscribe to [DratetroManager] on.
     * @param tagID    ID of the Tag whose Guide to open.
     */
    @VisibleForTesting
    fun loadGuideContent(observer: Observer<Frontend.Guide>, tagID: String) {
        // require throws IllegalArgumentException when this runs on the main thread, so
        // processTagID and its other callers must already be on a background thread.
        require(Looper.getMainLooper().thread != Thread.currentThread())

        Timber.i("Loading Guide content for Tag '%s'", tagID)
        // Turns the Tag ID into a URI and hands it, with the observer, to
        // DratetroManager.openGuide. If no manager instance exists, the ?. skips the call and the
        // observer is never notified.
        DratetroManager.getInstance()?.openGuide(Uri.parse("https://tags.example/" + tagID), observer, null)

    }

    /**
     * Records a Guide opened for a Tag: its access time, the Tag as the last one opened and the
     * Guide as the current one.
     */
    private class GuideOpened(private val context: Context, private val database: () -> SQLiteDatabase, private val tag: String) : Consumer<Frontend.Guide> {
        /**
         * Runs as a doOnSuccess step of openGuideObservable. Any exception thrown here turns the
         * returned Maybe into an error, even though the Guide itself was loaded.
         */
        override fun accept(guide: Frontend.Guide) {
            Timber.i("Updating access time for Guide '%d'", guide.id)
            val row = ContentValues().apply {
                put("building_id", guide.id)
                // The access time is stored as the ISO-8601 text of a UTC instant.
                put("access_time", org.threeten.bp.Instant.now(Clock.systemUTC()).toString())
            }
            // The row is matched by building_id, so repeated opens of one Guide update the access
            // time of that Guide's row.
            Databases(database()).upsert(Tables.Guide.Metadata.tableName, row, "building_id = @gid", arrayOf(guide.id.toString()))
            // Stores the Tag the user opened, which may differ from the Guide's root Tag.
            Preferences.APP_STATE_LAST_TAG.setValue(context, tag)
            // Marks data as available only after the access time and the last Tag have been
            // written.
            DratetroManager.getInstance().setCurrentState(IDratetroManager.State.DATA_AVAILABLE)
            // Only a Guide that has a root Tag is passed on to Dratetro.updateGuide, copied into a
            // base Guide with its ID, root Tag, name and description.
            guide.rootTag?.let { Dratetro.updateGuide(Guide(guide.id, it, guide.name, guide.description)) }
        }
    }

    /**
     * Helper method to load the extension modules of a Guide from cache.
     *
     * @param guideID  ID of the Guide to load modules for
     */
    fun loadGuideModules(guideID: Int) = GuideModule.fromCache(guideID)

    /**
     * Load virtual Regions of a Guide.
     */
    fun loadVirtualRegions(
            observer: SingleObserver<List<Region.Briefing>>,
            guideID: Int,
            database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) {
        // Emits Region briefings from RegionProvider.Briefing on an IO thread and gathers them
        // into one list for the observer. The default database argument is resolved once, at the
        // time of the call.
        Observable.create(RegionProvider.Briefing({ database }, guideID))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toList().subscribe(observer)
    }

    /**
     * Open a Guide by its Tag, using the cache database.
     */
    fun openGuideObservable(tagID: String): Maybe<Frontend.Guide> =
            openGuideObservable(tagID, { DataHub.getDataHub(context).cacheDatabase.writableDatabase }, {})

    /**
     * Find a Guide in cache or download its content, and prepare cache for offline access.
     *
     * @param tagID Tag to search
     * @param database Database where to look for Guide content that is already downloaded
     * @param downloadNotifier Action to execute when download starts instead of finding Guide in cache
     * @return [Maybe] of the Guide belonging to the Tag
     */
    fun openGuideObservable(tagID: String,
                            database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
                            downloadNotifier: (() -> Unit)? = {}): Maybe<Frontend.Guide> {
        // Declared but not started. It is subscribed only when the cache lookup below is empty, or
        // when a cached Guide is outdated. The database lambda is invoked here at once to
        // construct GuideDownloader, even when the downloader never runs. firstElement keeps only
        // the first Guide ID emitted, and the ID is paired with true to match the (ID, outdated)
        // shape of the cache result. The steps after switchIfEmpty read only the ID.
        val downloader = Observable.create(
                GuideDownloader(context, tagID, database())
        ).observeOn(Schedulers.newThread()).subscribeOn(Schedulers.newThread())
                .doOnSubscribe { downloadNotifier?.invoke() }
                .doOnError { Timber.e(it, "Failed to download Guide for Tag '%s'", tagID) }.firstElement()
                .doOnSuccess(GuideAddendumDownloader(context, database))
                .map { guideID -> Pair(guideID, true) }

        // Looks up the Tag in the cache, and logs any lookup error before treating it as a miss. A
        // cached but outdated Guide is returned at once, while the same downloader runs separately
        // in the background and its results and errors are dropped. A miss waits for the download
        // instead. For example, a Tag cached with an update_time beyond the Guide timeout yields
        // (id, true): the cached Guide is opened, and the downloader is subscribed as a separate
        // run.
        return Maybe.create(
                GuideIDCacheProvider(context, tagID, databaseProvider = database)).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .doOnSubscribe { Timber.d("Searching for GuideID in cache belonging to '%s'", tagID) }
                .doOnSuccess { Timber.d("Found Guide '%d' in cache belonging to '%s'", it.first, tagID) }
                .doOnComplete {
                    // The doOnSuccess, doOnComplete and doOnError callbacks here only log the
                    // outcome of the cache lookup.
                    Timber.d("Done searching for GuideID in cache belonging to '%s'", tagID)
                }.doOnError { Timber.w(it, "Failed to search for GuideID in cache") }
                .onErrorComplete()
                // Refresh outdated Guide content in the background
                .doOnSuccess { (_, outdated) -> if (outdated) downloader.subscribe({ }, { }) }
                .switchIfEmpty(downloader)
                .doOnSuccess { (guideID, _) ->
                    if (Preferences.APP_STATE_CACHE_PREPARED.getInteger(context)
                            ?.toInt() != guideID) {
                        // Caches are rebuilt only when the stored preference differs from this
                        // Guide ID. Opening the same Guide again therefore skips this step. A
                        // missing preference reads as null, which never equals an ID, so it always
                        // triggers a rebuild.
                        Timber.tag("GCP\$CacheMaintainer").d("Guide '%s' found, preparing computed caches", guideID)
                        val cacheDatabase = database()
                        // Search, Regions and Beacons are updated one after another, and the
                        // preference is written only after all three complete. blockingAwait holds
                        // this step until then and rethrows a failure, which fails the returned
                        // Maybe.
                        Completable.complete()
                                .andThen(SearchProvider.getInstance(context).updateSearch(guideID, cacheDatabase))
                                .andThen(RegionProvider(context).updateRegions(guideID, cacheDatabase))
                                .andThen(BeaconProvider(context).updateCache(cacheDatabase))
                                .andThen(CompletableSource {
                                    // Because the ID is recorded last, a rebuild that fails midway
                                    // runs again on the next open.
                                    Preferences.APP_STATE_CACHE_PREPARED.setValue(context, guideID)
                                    it.onComplete()
                                })
                                .doOnComplete {
                                    Timber.tag("GCP\$CacheMaintainer").d("Finished cache maintenance after Guide import")
                                }
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                                .blockingAwait()
                    }
                }.map {
                    Timber.d("Getting Guide '%d' from cache", it.first)
                    // Reads the Guide with ignoreTimeout set, since the update check happened
                    // above. If the Guide is missing from the cache or its map files are
                    // unreadable, the empty result becomes a NoSuchElementException, and
                    // blockingGet rethrows it into this chain.
                    Maybe.create(
                            GuideCacheProvider2(context, it.first, true, database)
                    ).switchIfEmpty(Maybe.error(NoSuchElementException("No Guide for '$tagID' available"))).blockingGet()
                }
                .doOnSuccess { Timber.d("Guide for Tag '%s' loaded", tagID) }
                .doOnSuccess(GuideOpened(context, database, tagID))
    }

    /**
     * Process a Tag code as a Guide.
     *
     * It is at this point, that the different additional codes such as Pintag or parking are
     * processed individually from the Guide itself.
     *
     * @param activity Activity used to resolve Pintags
     * @param observer Observer notified with the Guide, or with an error when processing the Tag fails.
     * @param tagID    ID of the Tag to process
     */
    @Keep
    fun processTagID(activity: Activity, observer: Observer<Frontend.Guide>, tagID: String) {
        // TagType.get returns a collection of types, and each one is handled in order. A single
        // call can therefore notify the observer several times, and an empty result leaves the
        // observer untouched.
        for (type in TagType.get(tagID)) {
            Timber.i("Processing '%s' as %s", tagID, type)

            // Standard and Parking Tags load their Guide directly. Pin Tags are first resolved to
            // a location. Authentication Tags load only when they carry a key. Any other type
            // sends ERROR_INVALID_TAG and fails the observer.
            when (type) {
                is TagType.Standard -> loadGuideContent(observer, tagID)

                is TagType.Pin -> processPintag(activity, type.pinKey, observer)

                is TagType.Parking -> {
                    // The destination lookup for the parking Tag is started before the Guide load,
                    // and it reports only through eventObserver, not through the observer.
                    processParking(type.tagID)
                    loadGuideContent(observer, type.tagID)
                }

                is TagType.Authentication -> processAuthentication(observer, type)

                else -> {
                    // The event carries the raw ID wrapped in a TagWrapper. It is sent only if an
                    // event observer is set, while the observer always receives the
                    // IllegalArgumentException.
                    eventObserver?.onNext(Event(Event.Key.ERROR_INVALID_TAG, Frontend.TagWrapper(tagID)))
                    observer.onError(IllegalArgumentException("Not a Taglet Tag '$tagID'"))
                }
            }
        }
    }

    /**
     * Load the Guide of an authentication Tag, or only report the Tag as processed if it has no key.
     */
    private fun processAuthentication(observer: Observer<Frontend.Guide>, type: TagType.Authentication) {
        // A blank key, including an empty one, sends TAG_PROCESSED without data and loads no
        // Guide, so the observer receives nothing.
        if (type.key.isBlank()) {
            eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED))
        } else {
            loadGuideContent(observer, type.tagID)
        }
    }

    /**
     * Looks up the destination for a parking Tag and sends TAG_PROCESSED either way: with the
     * location of each destination emitted, or without data on error. Completion and subscription
     * need no action.
     */
    private fun processParking(tagID: String) {
        DestinationsListProvider.getInstance(context).loadDestination(object : Observer<Frontend.Destination> {
            override fun onNext(destination: Frontend.Destination) {
                eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED, destination.location))
            }

            override fun onError(e: Throwable) {
                eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED))
            }

            override fun onComplete() {}

            override fun onSubscribe(d: Disposable) {}
        }, tagID)
    }

    /**
     * Resolves the Pintag key once through ShareProvider. A resolved location sends TAG_PROCESSED
     * before its root Tag's Guide is loaded. A location without a root Tag, or a key that cannot
     * be resolved, fails the observer with NoSuchElementException.
     */
    private fun processPintag(activity: Activity, pintag: String, observer: Observer<Frontend.Guide>) {
        ShareProvider.getInstance(ShareProvider.CreationParameter(activity)).resolveSharedLocationOnce({ location ->
            if (location != null) {
                eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED, location))
                // The pin opens the Guide of its root Tag
                location.rootTag?.let { loadGuideContent(observer, it) } ?: observer.onError(NoSuchElementException("Pintag without Guide"))
            } else {
                observer.onError(NoSuchElementException("Pintag could not be resolved"))
            }
        }, pintag)
    }

    /**
     * Maintains the Guide cache: checks the current Guide for outdated content and updates
     * the computed Region and Beacon caches.
     */
    class CacheMaintainer(context: Context, private val databaseProvider: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }) : CacheMaintenanceEngine.CacheMaintainer(context, "Guide"), GuideContentUpdater {
        // Invokes the database provider once at construction, to create the Tag details and Guide
        // metadata tables before any maintenance run.
        init {
            val database = databaseProvider()
            listOf<Tables.Creatable>(
                    Tables.Tag.Details,
                    Tables.Guide.Metadata
            ).forEach { it.create(database) }
        }

        // Completes at once when either table is absent. Otherwise it collects work only for the
        // Guide of the current Tag and merges it, so the steps run concurrently and the merge ends
        // when all complete, or at the first error. With no current Tag the set stays empty and
        // the merge completes immediately.
        @SuppressLint("CheckResult")
        override fun subscribeActual(emitter: CompletableEmitter) {
            val databases = Databases(databaseProvider())
            if (databases.areTablesPresent(
                            Tables.Tag.Details.tableName,
                            Tables.Guide.Metadata.tableName
                    )
            ) {
                val processors = mutableSetOf<Completable>()

                // Finds the root Tag (a Tag with no parent) of the given Guide, whose metadata
                // update_time is older than the timeout date or missing. No row means the Guide is
                // current and no download is queued.
                val tID = ("\n" +
                        "                        SELECT id\n" +
                        "                        FROM ${Tables.Guide.Metadata.tableName} AS meta\n" +
                        "                        JOIN ${Tables.Tag.tableName} AS t ON (t.building_id = meta.building_id AND t.parent_id IS NULL)\n" +
                        "                        WHERE\n" +
                        "                            t.building_id = @gid\n" +
                        "                            AND (update_time < @timeout OR update_time IS NULL)\n" +
                        "                        LIMIT 1\n" +
                        "                    ").trimIndent()

                // The current Tag's buildingID is converted with toInt. Region and Beacon updates
                // are queued for this Guide even when no download is needed.
                DratetroManager.getInstance()?.currentTag?.buildingID?.toInt()?.let { gid ->
                    databases.rawQuery(tID, arrayOf(gid.toString(), TimeOut.GUIDE.getBestAfterDate().toString()))
                            .use { Cursors(it).tryString("id", true, true) }?.let { tid ->
                                Timber.v("Guide %d is potentially outdated, checking for updates", gid)
                                // Downloads through the root Tag with update notification on.
                                // Completable.fromObservable drops the emitted Guide ID and waits
                                // only for completion or error.
                                processors.add(Completable.fromObservable(Observable.create(GuideDownloader(context, tid, databases.database, withUpdateNotification = true))))
                            }

                    processors.add(RegionProvider(context).updateRegions(gid, databases.database))
                    processors.add(Completable.create(BeaconProvider.CacheMaintainer(context, databases.database)))
                }

                Completable.merge(processors).subscribe(this)
            } else emitter.onComplete()
        }

        // Downloads the Guide of the given root Tag synchronously. The update broadcast is enabled
        // only when guideID is the current Tag's Guide. The result is true only when the last
        // emitted Guide ID equals guideID. blockingLast throws NoSuchElementException when the
        // download emits nothing, and it rethrows download errors to the caller.
        override fun update(rootTag: String, guideID: Int, updateTime: Instant?): Boolean = Observable.create(GuideDownloader(context, rootTag, databaseProvider(), withUpdateNotification = DratetroManager.getInstance()?.currentTag?.buildingID?.toInt() == guideID)).blockingLast()?.let {
            it == guideID
        } ?: false
    }

    /**
     * Fetch addendum resources.
     */
    class GuideAddendumDownloader(private val context: Context, private val databaseProvider: () -> SQLiteDatabase) : Consumer<Int> {
        /**
         * Starts the addendum download on an IO thread and returns at once. Emitted items are
         * ignored and failures are only logged, so a failed addendum never fails the Guide load
         * that triggered it.
         */
        override fun accept(guideID: Int) {
            Observable.create(ImageBackendProvider.GuideBundle(context, databaseProvider, guideID))
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).safeSubscribe(object : Observer<Any> {
                        override fun onSubscribe(d: Disposable) {}

                        override fun onNext(t: Any) {}

                        override fun onError(e: Throwable) {
                            Timber.w(e, "Failed to download addendum for Guide '%d'", guideID)
                        }

                        override fun onComplete() {
                            Timber.d("Finished downloading addendum for Guide '%d'", guideID)
                        }
                    })
        }
    }

    /**
     * Emits at most one Guide, built from the feature, list and address tables, and then
     * completes. A missing feature table or an unlisted Guide completes with no item. Unlike
     * GuideCacheProvider2, it checks neither the update timeout nor the cached map files.
     */
    @VisibleForTesting
    class GuideCacheProvider(private val context: Context, private val guideID: Int, private val databaseProvider: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase }) : ObservableOnSubscribe<Frontend.Guide> {
        override fun subscribe(emitter: ObservableEmitter<Frontend.Guide>) {
            // checkState throws IllegalStateException on the main thread. The throw happens
            // outside the try, and RxJava's create passes it to the subscriber as an error.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.i("Querying local cache for Guide '%d' data.", guideID)

            // readGuide adds every cursor it opens to this list, so the finally block closes each
            // one still open, whether reading succeeded, returned early or threw.
            val openCursors = mutableListOf<Cursor>()
            try {
                readGuide(openCursors)?.let(emitter::onNext)

                emitter.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for guide data.")

                // tryOnError delivers the error only if the subscriber has not disposed, and
                // otherwise drops it.
                emitter.tryOnError(e)
            } finally {
                openCursors.forEach {
                    if (!it.isClosed)
                        it.close()
                }
            }
        }

        private fun readGuide(openCursors: MutableList<Cursor>): Frontend.Guide? {

            val database = databaseProvider()
            val databases = Databases(database)

            // Return early if feature table is not present
            if (!databases.isTablePresent(Tables.Guide.Feature.tableName)) return null

            // The Guide ID is written into the SQL text, while the option name is bound through
            // @col, so one query string serves both color lookups.
            val featureQuery = """
                            SELECT option_value
                            FROM ${Tables.Guide.Feature.tableName}
                            WHERE building_id = $guideID AND option_name = @col
                            LIMIT 1;
                        """

            val primaryColorCursor = database.rawQuery(featureQuery, arrayOf(Tables.Guide.Feature.Standard.PRIMARY_COLOR.key))
            val secondaryColorCursor = database.rawQuery(featureQuery, arrayOf(Tables.Guide.Feature.Standard.SECONDARY_COLOR.key))
            val guideInfoCursor = databases.query(Tables.Guide.List.tableName, null, "_id = @gid", arrayOf(guideID.toString()), distinct = true)

            val infoCursors = Cursors(guideInfoCursor)
            openCursors.addAll(listOf(primaryColorCursor, secondaryColorCursor, infoCursors.cursor))

            // A theme needs both color rows. If either row is missing, both colors become empty
            // strings, and no accent color is passed in either case.
            val theme = if (primaryColorCursor.moveToFirst() && secondaryColorCursor.moveToFirst()) {
                Frontend.Theme(primaryColorCursor.getString(0), secondaryColorCursor.getString(0))
            } else {
                Frontend.Theme("", "")
            }

            // Return early if the Guide is not listed
            if (!infoCursors.cursor.moveToFirst()) return null

            // Look up the Guide's address, if there is one
            val address = databases.query(Tables.Address.tableName, null, "id = @aid", arrayOf(infoCursors.getString("address_id")), move = true)
                    .use { cursor -> cursor.takeUnless { it.isBeforeFirst || it.isAfterLast }?.let { Backend.Address(it) } }

            // The description, the imagery URL and the field set to the text NULL are constants
            // here. A missing address row gives an Address with ID -1 and N/A, and a missing name
            // gives Unnamed Guide. The map CSS path is derived from the Guide ID without checking
            // that the file exists.
            return Frontend.Guide(
                    infoCursors.getInt("_id"),
                    infoCursors.tryString("name", defaultValue = "Unnamed Guide")!!,
                    "Not yet implemented",
                    Backend.Imagery("", guideID),
                    address ?: Backend.Address(-1, null, "N/A", "", "", "", 0.0, 0.0),
                    theme,
                    CacheUtils.getMapCSSFile(context, guideID.toLong()).absolutePath,
                    "NULL",
                    infoCursors.getString("roottag")
            )
        }
    }

    /**
     * Special Guide cache provider to:
     * * check whether the Guide is available
     * * fetch the Guide content already stored
     *
     * Throws an _IllegalStateException_ on calling from the main thread.
     *
     * Unless the timeout is ignored, only Guides updated within the timeout are returned.
     */
    class GuideCacheProvider2(private val context: Context, private val guideID: Int, private val ignoreTimeout: Boolean = false, private val databaseProvider: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase }) : MaybeOnSubscribe<Frontend.Guide> {
        // Supplies the readable cache database when only three arguments are given.
        constructor(context: Context, guideID: Int, ignoreTimeout: Boolean) :
                this(context, guideID, ignoreTimeout, { DataHub.getDataHub(context).cacheDatabase.readableDatabase })

        /**
         * Check whether the cache directories and files for this Guide are present and valid.
         */
        private val hasCachedFiles: Boolean
            get() {
                // True only when the floor-0 map file and the map CSS file both exist in the
                // Guide's maps directory and can be read. The !! throws NullPointerException when
                // getCacheDirectories has no MAPS entry.
                CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.MAPS]!!.let { mapDirectory ->
                    return listOf(File(mapDirectory.absolutePath, CacheUtils.getMapFileName(guideID.toLong(), 0)),
                            File(mapDirectory.absolutePath, CacheUtils.getMapCSSFileName(guideID.toLong()))
                    ).all { it.exists() && it.canRead() }
                }
            }

        @SuppressLint("CheckResult")
        @Throws(IOException::class)
        override fun subscribe(emitter: MaybeEmitter<Frontend.Guide>) {
            // Throws IllegalStateException on the main thread, before any database access.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.i("Querying local cache for Guide '%d'.", guideID)

            val databases = Databases(databaseProvider())
            val keyPrimary = Tables.Guide.Feature.Standard.PRIMARY_COLOR.key
            val keySecondary = Tables.Guide.Feature.Standard.SECONDARY_COLOR.key
            // Inner joins with metadata and address, so a Guide lacking either row is not found at
            // all. Each color option is a one-row subquery, left-joined, which becomes NULL when
            // the option is absent. With ignoreTimeout false, an extra clause requires update_time
            // to be later than the timeout date.
            val selection = ("" +
                    "\n                    SELECT" +
                    "\n                        g._id," +
                    "\n                        g.roottag," +
                    "\n                        g.name," +
                    "\n                        a.*," +
                    "\n                        c1.option_value AS $keyPrimary," +
                    "\n                        c2.option_value AS $keySecondary" +
                    "\n                    FROM ${Tables.Guide.List.tableName} AS g" +
                    "\n                    JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = g._id)" +
                    "\n                    JOIN ${Tables.Address.tableName} AS a ON (a.id = g.address_id)" +
                    "\n                    LEFT OUTER JOIN (SELECT option_value FROM ${Tables.Guide.Feature.tableName} WHERE building_id = @gid AND option_name = \"$keyPrimary\") AS c1" +
                    "\n                    LEFT OUTER JOIN (SELECT option_value FROM ${Tables.Guide.Feature.tableName} WHERE building_id = @gid AND option_name = \"$keySecondary\") AS c2" +
                    "\n                    WHERE" +
                    "\n                        g._id = @gid" +
                    "\n                        ${if (!ignoreTimeout) " AND m.update_time > @timeout" else ""}" +
                    "\n                    LIMIT 1" +
                    "\n                ").trimIndent()
            // The argument count must match the query. One value binds every @gid when the timeout
            // clause is left out, and a second value binds @timeout when it is included.
            val parameters = if (ignoreTimeout) {
                arrayOf(guideID.toString())
            } else {
                arrayOf(guideID.toString(), TimeOut.GUIDE.getBestAfterDate().toString())
            }

            // Only query if feature table is present
            if (databases.isTablePresent(Tables.Guide.Feature.tableName)) {
                // A Guide is emitted only when the row exists and its map files are present. The
                // tryString defaults turn missing colors into empty strings, and the accent color
                // comes from a separate query through the singleton against the readable database.
                databases.rawQuery(selection, parameters).use {
                    val cursor = Cursors(it)
                    if (cursor.cursor.moveToFirst() && hasCachedFiles
                    ) {
                        // Backend.Address reads the a.* columns of the current row.
                        emitter.onSuccess(Frontend.Guide(
                                cursor.getInt("_id"),
                                cursor.tryString("name", defaultValue = "Unnamed Guide")!!,
                                "Not yet implemented",
                                Backend.Imagery("", guideID),
                                Backend.Address(cursor.cursor),
                                Frontend.Theme(
                                        cursor.tryString(keyPrimary, defaultValue = "")!!,
                                        cursor.tryString(keySecondary, defaultValue = "")!!,
                                        GuideContentProvider.getInstance(context).getAccentColor(guideID)
                                ),
                                CacheUtils.getMapCSSFile(context, guideID.toLong()).absolutePath,
                                "NULL",
                                cursor.getString("roottag")
                        ))
                    }
                }
            }

            // A Maybe emitter ignores onComplete after onSuccess, so this line decides the outcome
            // only when nothing was emitted.
            emitter.onComplete()
        }
    }

    /**
     * Download and process Guides.
     *
     * When authentication is required, the user is asked for a password, for a limited number of attempts.
     *
     * @constructor Set up downloader with preset parameters
     *
     * @param context Context used for backend access and caching
     * @param tagID Tag ID to download the Guide for
     * @param database Cache database connection used to verify existence of Tag and Guide content
     * @param authentication Authentication parameters object
     * @param eventObserver Observer to receive an event when authentication is required
     * @param withUpdateNotification Broadcast an event on successful Guide update
     */
    class GuideDownloader(
            context: Context,
            private val tagID: String,
            private var database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase,
            private val authentication: Backend.Authentication? = null,
            private val eventObserver: Observer<Event>? = null,
            private val withUpdateNotification: Boolean = false
    ) : SemaphoreObservedBackendProvider<String, Int>(context), AuthenticationConsumer {
        /**
         * Kept in the companion, so every GuideDownloader shares one map. It is handed to the base
         * class through semaphores, with the Tag ID as the key via parameter.
         */
        companion object {
            /**
             * Semaphore map to let other download builders know that we are downloading and processing
             * a Guide.
             */
            val semaphore: Multimap<String, ObservableEmitter<Int>> = ArrayListMultimap.create()
        }

        override val description = "Guide ('$tagID') data"
        override val semaphores = semaphore
        override val parameter = tagID

        /**
         * getAndDecrement lets three passwords through. For example, the counter reads 3, then 2,
         * then 1, and each of these is accepted; a fourth attempt sees 0 and fails the download.
         */
        private val remainingAttempts: AtomicInteger = AtomicInteger(3)
        /**
         * Assigned in addBackendFunctions. Calling authenticateWith before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var builder: Builder

        /**
         * Creates the list, map and metadata tables in the database given at construction.
         * onSuccess may later swap that database for a reset one.
         */
        init {
            listOf<Tables.Creatable>(
                    Tables.Guide.List,
                    Tables.Guide.Map,
                    Tables.Guide.Metadata
            ).forEach { it.create(database) }
        }

        override fun addBackendFunctions(builder: Builder): Builder {
            this.builder = builder

            // The update_time of the Guide already cached for this Tag is passed in epoch seconds
            // to the content and map-file functions. When the tag table is missing, or the Tag has
            // no metadata row, EPOCH is used, which is second 0.
            val updateTime = if (CacheUtils.doesTableExists(database, "tag")) {
                val selectUpdateTime = "\n" +
                        "                        SELECT update_time\n" +
                        "                        FROM ${Tables.Tag.tableName} AS t\n" +
                        "                        INNER JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = t.building_id)\n" +
                        "                        WHERE id = @tid;\n" +
                        "                    "
                database.rawQuery(selectUpdateTime, arrayOf(tagID)).use {
                    if (it.moveToFirst()) {
                        Instants.parse(it.getString(0))
                    } else {
                        org.threeten.bp.Instant.EPOCH
                    }
                }
            } else {
                org.threeten.bp.Instant.EPOCH
            }

            // True only when no Tag table exists in the cache yet.
            val updateContent = !Databases(database).isTablePresent(Tables.Tag.tableName)

            // Credentials given to the constructor are added first, so they come before the data
            // functions in the batch.
            authentication?.let {
                builder.add(AuthenticateFunction(it))
            }

            // The functions that follow have no Guide ID of their own. They are parameterized by
            // the TAG_INFO result at index 0 and the path tag.building_id.
            builder.add(TagInfoFunction(tagID))
            val tagExpression = Builder.Function.TAG_INFO

            builder.run {
                add(GuideInfoFunction(tagExpression, 0, "tag.building_id"))
                add(GuideContentFunction(tagExpression, 0, "tag.building_id", updateTime.epochSecond, updateContent))
                add(GuideMapFileFunction(tagExpression, 0, "tag.building_id", updateTime.epochSecond))
                add(GuideMapStyleFunction(tagExpression, 0, "tag.building_id"))
                // The style is requested twice, once under the default name and once as outdoor.
                // processMapStyle writes each to the file named by the style of the request that
                // produced it.
                add(GuideMapStyleFunction(tagExpression, 0, "tag.building_id", "outdoor"))
                add(CampaignsFunction(tagExpression, 0, "tag.building_id"))
                add(GuideModulesFunction(tagExpression, 0, "tag.building_id"))
            }

            return builder
        }

        /**
         * Sends the batch again with the new password while attempts remain. insertOrReplace puts
         * the new credentials in place of any earlier AuthenticateFunction, and call resends
         * through this downloader.
         */
        override fun authenticateWith(password: String) {
            if (remainingAttempts.getAndDecrement() > 0) {
                builder.insertOrReplace(AuthenticateFunction(Backend.Authentication(Backend.Authentication.Type.BUN, password)))
                builder.call(context, this)
            } else {
                // Once the attempts are used up, the download fails with IllegalStateException.
                this.observer.tryOnError(IllegalStateException("Authentication failed"))
            }
        }

        override fun cancelAuthentication() {
            // A cancelled password prompt fails the download with IllegalArgumentException.
            this.observer.tryOnError(IllegalArgumentException("Authentication required"))
        }

        override fun onResponse(call: Call<StrictResponse>, response: Response<StrictResponse>) {
            // An HTTP-successful response is treated as a password challenge while attempts
            // remain, if its body reports failure and names an authentication method other than
            // the text false. In that case TAG_PROCESSED is sent with the method name, and the UI
            // is asked for a password along with the count of attempts already used: 0, then 1,
            // then 2. When Type.get does not recognise the method, nothing further happens for
            // this response. Every other response goes to the base handling.
            if (response.isSuccessful &&
                    response.body()?.isSuccessful == false &&
                    response.body()?.authenticationMethod != null &&
                    response.body()?.authenticationMethod != "false" &&
                    remainingAttempts.get() > 0) {
                response.body()?.authenticationMethod?.let { method ->
                    Backend.Authentication.Type.get(method)?.let { type ->
                        eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED, response.body()?.authenticationMethod))
                        DratetroManager.getInstance().managerUIO.getAuthenticationPassword(this, type, 3 - remainingAttempts.get())
                    }
                }
            } else {
                super.onResponse(call, response)
            }
        }

        /**
         * Apply the user token received on login.
         */
        private fun applyUserToken(data: LoginFunction.Result) {
            // The login token is stored on the manager, and nothing happens when no manager
            // instance exists.
            DratetroManager.getInstance()?.userToken = data.userToken
        }

        @VisibleForTesting
        public override fun onSuccess(response: Response<StrictResponse>) {
            // Stays null until a TagInfo result supplies the ID. Campaigns and modules that come
            // earlier in the results receive null.
            var guideID: Int? = null
            try {
                // Get query results
                val results = response.body()?.response?.values()

                // Check for new database version prior to import
                results?.firstOrNull { it is GuideContentFunction.Result }?.let {
                    // Runs before the import loop. If the stored exporter version is lower than
                    // the response's, the new version is saved first and the cache database is
                    // reset. database then points at the new writable database for everything
                    // below. For example, stored 4 and received 5 triggers a reset. No reset
                    // happens when stored and received are both 5, or when no version is stored.
                    val data = it as GuideContentFunction.Result
                    Preferences.DATABASE_EXPORTER_VERSION.let { preference ->
                        // Check for database version number
                        preference.getInteger(context)?.takeIf { version -> version < data.v }?.let {
                            // Store the new version first: the new database is opened with it
                            preference.setValue(context, data.v)

                            // Older database version, this means a change in structure
                            // and therefore reset the old database
                            database = DataHub.getDataHub(context).resetCacheDatabase().writableDatabase
                        }
                    }
                }

                if (results != null) {
                    try {
                        // Iterate over query result set and import results (order indicates sequential queries)
                        for ((index, result) in results.withIndex()) {
                            // Results are handled in response order, and index is used to look up
                            // the matching request in builder. With the order built in
                            // addBackendFunctions, the TagInfo result comes before the campaign
                            // and module results that need guideID.
                            when (result) {
                                is Errors.ApiError -> Timber.e(result, "Failed to import Guide!")
                                is LoginFunction.Result -> applyUserToken(result)
                                is TagInfoFunction.Result -> {
                                    guideID = result.tag.guideID
                                }
                                is GuideInfoFunction.Result -> storeGuideInfo(result)
                                is GuideContentFunction.Result -> importGuideContent(result)
                                is GuideMapFileFunction.Result -> processMapData(result)
                                is GuideMapStyleFunction.Result -> processMapStyle(builder.get(index) as? GuideMapStyleFunction, result)
                                is CampaignsFunction.Result -> processCampaigns(result, guideID)
                                is GuideModulesFunction.Result -> applyGuideModules(result, guideID)
                                else -> Timber.e("Unexpected backend response %s", result?.javaClass)
                            }
                        }
                    } catch (e: Exception) {
                        // Stops at the first failing result. Metadata is not written, no ID is
                        // emitted, and steps already done, such as a committed SQL import, stay in
                        // place.
                        Timber.e(e, "Failed to import Guide '%s' completely", guideID)

                        this.observer.tryOnError(e)
                        return
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to import Guide '%s' completely", guideID)

                this.observer.tryOnError(e)
                return
            }

            // Runs only when a TagInfo result supplied a Guide ID. The metadata update_time is
            // written first, then the caches are rebuilt, and only then is the ID emitted. Without
            // an ID, nothing is emitted here.
            guideID?.let { gid ->
                try {
                    storeMetadata(gid)
                    updateCaches(gid)

                    this.observer.onNext(gid)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to import Guide '%s' completely", gid)

                    this.observer.tryOnError(e)
                }
            }
        }

        /**
         * A non-null payload must contain the delimiter semicolon, dollar sign, newline, or
         * require throws before any change. A null payload is treated as empty and runs no
         * statements.
         */
        private fun importGuideContent(data: GuideContentFunction.Result) {
            data.data?.let {
                require(it.contains(";\$\n")) { "SQL Import set does not contain valid statement delimiters!" }
            }

            try {
                // All statements run in one transaction: endTransaction in the finally block
                // commits only if setTransactionSuccessful was reached, and otherwise rolls back
                // every statement.
                database.beginTransaction()

                database.rawExecSQL("PRAGMA foreign_keys = OFF;")

                val delimiters = arrayOf(";", "\$", "\n")
                // Splits on the exact three-character sequence, and runs each trimmed, non-empty
                // piece in order. For example, the text A;$\nB;$\n runs A and then B.
                Splitter.on(delimiters.joinToString(separator = "")).trimResults().omitEmptyStrings().split(data.data ?: "").forEach { statement ->
                    database.execSQL(statement)
                }


                database.rawExecSQL("PRAGMA foreign_keys = ON;")

                database.setTransactionSuccessful()

                // A broadcast is sent only when update notification was requested and the payload
                // was not empty. It carries the GUIDE_UPDATED key and a nested info bundle with
                // the Tag ID, sent through LocalBroadcastManager.
                if (withUpdateNotification && !data.data.isNullOrEmpty()) {
                    val intentData = Bundle().apply {
                        putString("eventName", Event.Key.GUIDE_UPDATED.key)
                        Bundle().also {
                            it.putString("tagID", tagID)
                            putBundle("info", it)
                        }
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("EventBridgeModuleIntentEventName").putExtra("EventBridgeModuleIntentEventDataKey", intentData))
                }
            } catch (e: Exception) {
                Timber.w(e, "Failed to import Guide SQL")

                // Rethrown so that the loop in onSuccess fails the download.
                throw e
            } finally {
                database.endTransaction()
            }
        }

        private fun processCampaigns(campaigns: CampaignsFunction.Result, guideID: Int?) {
            // Campaigns are cached asynchronously on an IO thread, and the import does not wait
            // for them. The lambda reads database when called, so it uses a database reset earlier
            // in onSuccess.
            Observable.fromIterable(campaigns).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
                    CampaignProvider.CampaignCacher(guideID, databaseProvider = { database })
            )
        }

        private fun storeGuideInfo(data: GuideInfoFunction.Result) {
            // Rows are replaced by _id, so a repeated import overwrites the Guide's entry and
            // refreshes its updated time.
            Tables.Guide.List.create(database)

            ContentValues().run {
                put("_id", data.id)
                put("address_id", data.address.id)
                put("roottag", data.roottag)
                put("name", data.name)
                put("updated", org.threeten.bp.Instant.now(Clock.systemUTC()).toString())

                database.insertWithOnConflict(Tables.Guide.List.tableName, null, this, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }

        private fun applyGuideModules(result: GuideModulesFunction.Result, guideID: Int?) {
            // Modules are cached only when the Guide ID is already known.
            guideID?.let {
                GuideModule.allToCache(it, result)
            }
        }

        private fun updateCaches(guideID: Int) {
            // Runs the same rebuild as openGuideObservable, but creates the Tag details table
            // first. It then writes APP_STATE_CACHE_PREPARED, so a later open of this Guide skips
            // the rebuild. Errors go to the observer and are also rethrown by blockingAwait, and
            // the catch in onSuccess then calls tryOnError a second time.
            Completable.complete().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

                    // Make sure the Tag details table exists
                    .andThen(CompletableSource {
                        Tables.Tag.Details.create(database)
                        it.onComplete()
                    })
                    .andThen(SearchProvider.getInstance(context).updateSearch(guideID, database))
                    .andThen(RegionProvider(context).updateRegions(guideID, database))
                    .andThen(BeaconProvider(context).updateCache(database))
                .doOnError { information -> this.observer.tryOnError(information) }
                .doOnComplete {
                    Preferences.APP_STATE_CACHE_PREPARED.setValue(context, guideID)

                    Timber.tag("GCP\$CacheMaintainer").d("Finished cache maintenance after Guide import")
                }.blockingAwait()
        }

        /**
         * Writes the Guide's update_time as the current UTC instant. GuideIDCacheProvider and
         * CacheMaintainer compare this value against the Guide timeout.
         */
        private fun storeMetadata(guideID: Int) {
            val values = ContentValues()

            Tables.Guide.Metadata.let { metadataTable ->
                metadataTable.create(database)
                values.put("building_id", guideID)
                values.put("update_time", org.threeten.bp.Instant.now(Clock.systemUTC()).toString())

                Databases(database).upsert(metadataTable.tableName, values, "building_id = @gid", arrayOf(guideID.toString()))
            }
        }

        @VisibleForTesting
        @Throws(FileSystemException::class)
        fun processMapData(maps: GuideMapFileFunction.Result) {
            // Each map is written to its floor file first, and its row is then replaced by the
            // table's conflict rule. A failure partway leaves the earlier files and rows in place.
            Tables.Guide.Map.create(database)

            maps.forEach { map ->
                CacheUtils.getMapFile(context, map.guideID.toLong(), map.floor).let { mapFile ->
                    CacheUtils.storeInFS(mapFile, map.map)

                    ContentValues().run {
                        put("guide_id", map.guideID)
                        put("floor", map.floor)
                        put("floor_name", map.floorName)
                        put("path", mapFile.absolutePath)

                        database.insertWithOnConflict(Tables.Guide.Map.tableName, null, this, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                }
            }
        }

        /**
         * Skips the result when the request at its index is not a GuideMapStyleFunction, or when
         * it has no parameters. Otherwise it overwrites the style file in chunks of 32768
         * characters, each encoded as UTF-8 by toByteArray.
         */
        @VisibleForTesting
        @Throws(IOException::class)
        fun processMapStyle(request: GuideMapStyleFunction?, data: GuideMapStyleFunction.Result) {
            request?.
            parameters?.
            let { parameters ->
                CacheUtils.getMapCSSFile(context, data.guideID.toLong(), parameters.styleName).let { mapFile ->
                DataOutputStream(BufferedOutputStream(FileOutputStream(mapFile))).use { stream ->
                    Splitter.fixedLength(32768).split(data.mapCSS.style).forEach {
                        stream.write(it.toByteArray())
                    }
                }
            }
            }
        }
    }

    /**
     * Looks up the ID of the Guide a Tag belongs to in the cache, along with whether the
     * cached Guide content has timed out.
     */
    @VisibleForTesting(otherwise = 4)
    class GuideIDCacheProvider(private val context: Context, private val tagID: String, private val superficial: Boolean = false, private val databaseProvider: () -> SQLiteDatabase = { error("No cache database provided") }) : MaybeOnSubscribe<Pair<Int, Boolean>> {

        /**
         * Check whether the cache directories and files for this Guide are present and valid.
         */
        private val Int.hasCachedFiles: Boolean
            get() {
                CacheUtils.getCacheDirectories(this.toLong(), context)[DataHub.DirectoryName.MAPS]!!.let { mapDirectory ->
                    return listOf(File(mapDirectory.absolutePath, CacheUtils.getMapFileName(this.toLong(), 0)),
                            File(mapDirectory.absolutePath, CacheUtils.getMapCSSFileName(this.toLong()))
                    ).all { it.exists() && it.canRead() }
                }
            }

        // Emits (Guide ID, timed out) when the Tag has a metadata row and, unless superficial is
        // set, the map files exist; in every other case it completes with no item. The default
        // database provider throws IllegalStateException, which reaches the subscriber as an
        // error, so callers must pass a provider.
        override fun subscribe(emitter: MaybeEmitter<Pair<Int, Boolean>>) {
            val databases = Databases(databaseProvider())
            val guideID = ("" +
                    "\n                    SELECT" +
                    "\n                        t.building_id," +
                    "\n                        m.update_time" +
                    "\n                    FROM ${Tables.Tag.tableName} AS t" +
                    "\n                    JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = t.building_id)" +
                    "\n                    WHERE " +
                    "\n                        t.id = @tid" +
                    "\n                    LIMIT 1" +
                    "\n                ").trimIndent()

            // Only query if Tag table is present
            if (databases.isTablePresent(Tables.Tag.tableName)) {
                databases.rawQuery(guideID, arrayOf(tagID)).use { cursor ->
                    val cursorWrapper = Cursors(cursor)
                    if (cursorWrapper.cursor.moveToFirst()) {

                        val gid = cursorWrapper.getInt("building_id")

                        // superficial skips the file check, so a Guide whose map files are missing
                        // is still reported.
                        if (superficial || gid.hasCachedFiles) {
                            emitter.onSuccess(Pair(
                                    gid, TimeOut.GUIDE.hasPassed(cursorWrapper.tryInstant("update_time"))
                            ))
                        }
                    }
                }
            }

            // Decides the result only when nothing was emitted. After onSuccess it is ignored.
            emitter.onComplete()
        }
    }

    /**
     * Download modules for a Guide, which can be used as Guide content extension.
     */
    @VisibleForTesting
    class GuideModulesBackendProvider(context: Context, private val guideID: Int) : ObservedBackendProvider<List<GuideModule>>(context) {
        override val description = "Guide '$guideID' modules"

        override fun addBackendFunctions(builder: Builder): Builder = builder.add(GuideModulesFunction(guideID))

        override fun onSuccess(response: Response<StrictResponse>) {
            // The cast is unchecked. A missing body or modules entry makes this line throw before
            // the try below is reached.
            val data = response.body()?.get(Builder.Function.GUIDE_MODULES) as List<GuideModulesFunction.Result>
            try {
                // check throws IllegalStateException unless there is exactly one result. This
                // happens before the cache is cleared, so the stored modules stay unchanged.
                check(data.size == 1) {
                    "The ${GuideModulesBackendProvider::class.simpleName} " +
                            "only supports importing modules for a single Guide!"
                }

                // The old modules are cleared before the new ones are stored and emitted, so the
                // cache holds only the modules from this response.
                GuideModule.clearCache(guideID)

                data.forEach {
                    GuideModule.allToCache(guideID, it)
                    observer.onNext(it)
                }
            } catch (e: Throwable) {
                Timber.e(e, "Failed to import modules for Guide '%d'.", guideID)

                observer.tryOnError(e)
            }
        }
    }

    /**
     * getInstance below returns the held provider, and sets its event observer whenever a non-null
     * one is passed. Passing null keeps the current observer.
     */
    companion object : SingletonHolder<GuideContentProvider, Pair<Context, Observer<Event>?>>({ (context, eventObserver) ->
        GuideContentProvider(context, eventObserver)
    }) {
        /**
         * Get default instance of [GuideContentProvider].
         *
         * @param context Context used for database access.
         * @return Unique default instance of [GuideContentProvider].
         */
        fun getInstance(context: Context, eventObserver: Observer<Event>? = null) =
                // The latest observer given receives the events from now on
                getInstance(Pair(context, eventObserver)).also { provider -> eventObserver?.let { provider.eventObserver = it } }
    }
}
