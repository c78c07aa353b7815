/*
 * Resolves a tag to a guide. It looks up the guide id in the local cache database and falls back
 * to asking the frontend for it. It then fetches the guide, records an access time in the cache
 * metadata table, stores the tag in preferences and passes the guide to Dratetro. Most steps are
 * small function objects handed to RxJava operators inside loadGuideContent. A shared-location
 * response enters through PinResponseObserver, which checks the location's fields before loading
 * by root tag and then forwards an event to eventObserver.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import com.dratetro.Dratetro
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.Event
import com.dratetro.base.data.Guide
import com.dratetro.base.data.GuideLocation
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import io.reactivex.Maybe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * The constructor is private, so instances come from ContentProviderFactory in the companion.
 * eventObserver may be null and is only read by PinResponseObserver.
 */
private class GuideContentProvider private constructor(private val context: Context,
                                                       private var eventObserver: Observer<Event>?) {

    /*
     * Suppliers for the cache database.
     */
    private class DatabaseHolder(private val database: SQLiteDatabase) : () -> SQLiteDatabase {
        /**
         * Returns the same database instance on every call.
         */
        override fun invoke(): SQLiteDatabase = database
    }

    private class ReadableCacheDatabase(private val context: Context) : () -> SQLiteDatabase {
        /**
         * The database is fetched from DataHub each time the supplier is invoked, not when the
         * supplier is constructed.
         */
        override fun invoke() = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    }

    private class SecondReadableCacheDatabase(private val context: Context) : () -> SQLiteDatabase {
        override fun invoke() = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    }

    private class ThirdReadableCacheDatabase(private val context: Context) : () -> SQLiteDatabase {
        override fun invoke() = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    }

    /**
     * Reaches the cache through DratetroManager's dataHub instead of a Context; loadGuideContent
     * uses it for the cache lookup.
     */
    private object readableCacheDatabase : () -> SQLiteDatabase {
        override fun invoke(): SQLiteDatabase =
                DratetroManager.getInstance().dataHub.cacheDatabase.readableDatabase
    }

    /**
     * Supplies the writable database that GuideFrontendHandler upserts into.
     */
    private class WritableCacheDatabase(private val context: Context) : () -> SQLiteDatabase {
        override fun invoke() = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    }

    /**
     * Marks a downloaded id as not outdated, so it has the same (id, outdated) shape as a cache
     * hit and switchIfEmpty can substitute one for the other.
     */
    private object pairWithFalse : (Int) -> Pair<Int, Boolean> {
        override fun invoke(it: Int) = Pair(it, false)
    }

    /**
     * Passed to SearchSubscribed so that subscribing to the download runs no start action.
     */
    private object noOp : () -> Unit {
        override operator fun invoke() = Unit
    }

    /**
     * Only logs subscription and errors; emitted image resources are ignored.
     */
    private class ImageBundleObserver(private val guideId: Int) : SimpleObserver<Frontend.ImageResource>() {
        override fun onSubscribe(d: Disposable) {
            Timber.v("Downloading Guide %d's image bundle.", guideId)
        }

        override fun onNext(t: Frontend.ImageResource) {
        }

        override fun onError(e: Throwable) {
            Timber.e(e, "Failed to load Guide %d's image bundle", guideId)
        }
    }

    /**
     * outcome is the download chain. For a cache hit such as (42, true), it logs and subscribes to
     * that chain separately, discarding its result and turning errors into completion. For (42,
     * false) it only logs. The main chain continues with the cached id in both cases.
     */
    private class GuideFoundHandler(private val outcome: Maybe<Pair<Int, Boolean>>) : (Pair<Int, Boolean>) -> Unit {
        override fun invoke(result: Pair<Int, Boolean>) {
            val (id: Int, outdated: Boolean) = result
            Timber.d("Found Guide '%s', it is %s", id, if (outdated) "outdated" else "up-to-date")
            if (outdated) {
                val update: Maybe<Pair<Int, Boolean>> = outcome
                Timber.d("Updating Guide in background")
                update.onErrorComplete().subscribe()
            }
        }
    }

    private class GuideFrontendHandler(private val database: () -> SQLiteDatabase,
                                       private val provider: GuideContentProvider,
                                       private val tag: String) : (Frontend.Guide) -> Unit {
        /**
         * Runs for each guide fetched by loadGuideContent, in this order: cache metadata upsert,
         * then the last-tag preference, then the manager state, then handing the guide to
         * Dratetro.
         */
        override fun invoke(building: Frontend.Guide) {
            Timber.i("Updating access time for Guide '%d'", building.id)

            val row = ContentValues()
            row.put("building_id", building.id)
            // Stored as the ISO-8601 text of the current UTC instant.
            row.put("access_time", Instant.now(Clock.systemUTC()).toString())
            val cache: SQLiteDatabase = database()
            val databases = Databases(cache)
            // The guide id is passed as a string to fill the @gid placeholder of the where clause.
            databases.upsert(Tables.Guide.Metadata.tableName, row, "building_id = @gid", arrayOf(building.id.toString()))

            Preferences.APP_STATE_LAST_TAG.setValue(provider.context, tag)

            DratetroManager.getInstance().setCurrentState(IDratetroManager.State.DATA_AVAILABLE)
            // rootTag must be non-null here. A null value throws after the state has already been
            // set, before Dratetro receives the guide.
            Dratetro.updateGuide(Guide(building.id, building.rootTag!!, building.name, building.description))
        }
    }

    /**
     * A null onStart makes subscription do nothing.
     */
    private class SearchSubscribed(private val onStart: (() -> Unit)?) : (Disposable) -> Unit {
        override fun invoke(disposable: Disposable) {
            onStart?.invoke()
        }
    }

    private class SearchDoneLogger(private val tag: String) : (Pair<Int, Boolean>) -> Unit {
        override fun invoke(result: Pair<Int, Boolean>) {
            val (id: Int, _) = result
            Timber.d("Done searching for GuideID in cache belonging to '%s', it is '%d'", tag, id)
        }
    }

    private object errorLogger : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            Timber.w(error, "Failed to look up GuideID in local cache")
        }
    }

    private class SearchStartedLogger(private val tag: String) : (Disposable) -> Unit {
        override fun invoke(disposable: Disposable) {
            Timber.d("Searching GuideID in cache belonging to '%s'", tag)
        }
    }

    private class DownloadErrorLogger(private val tag: String) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            Timber.w(error, "Failed to load Guide for tag id '%s'!", tag)
        }
    }

    private fun loadGuideContent(observer: Observer<Frontend.Guide>, tag: String) {
        /*
         * Looks up the Guide ID for the tag in the cache and falls back to downloading it;
         * outdated cached Guides are updated in the background.
         */
        val frontend = DratetroManager.getInstance().frontend
        // This chain is only built here. It is subscribed by switchIfEmpty when the cache has no
        // id, and by GuideFoundHandler when the cached guide is outdated.
        val downloader: Maybe<Pair<Int, Boolean>> = frontend.getGuideId(tag)
                .doOnSubscribe(SearchSubscribed(noOp))
                .doOnError(DownloadErrorLogger(tag))
                .map(pairWithFalse)

        // Cache lookup errors are logged and then converted to an empty completion, so a failing
        // cache falls through to the download. GuideFoundHandler sits before switchIfEmpty, so it
        // sees only cache hits. Either id then goes to getGuide, and the result reaches observer.
        CacheQueries.queryGuideFromTag(readableCacheDatabase, tag)
                .doOnSubscribe(SearchStartedLogger(tag))
                .doOnSuccess(SearchDoneLogger(tag))
                .doOnError(errorLogger)
                .onErrorComplete()
                .doOnSuccess(GuideFoundHandler(downloader))
                .switchIfEmpty(downloader)
                .flatMap { (guideId: Int, _) -> frontend.getGuide(guideId) }
                .doOnSuccess(GuideFrontendHandler(WritableCacheDatabase(context), this, tag))
                .toObservable()
                .subscribe(observer)
    }

    private class PinResponseObserver(
            private val observer: Observer<Frontend.Guide>,
            private val provider: GuideContentProvider): SingleObserver<RequestSharedLocationResponse> {

        override fun onSubscribe(pin: Disposable) {
        }

        override fun onSuccess(response: RequestSharedLocationResponse) {
            val location: GuideLocation? = response.location

            when {
                // The pin is rejected if the guide id, root tag or floor is missing; a null
                // location makes all three null. The observer receives an error and no event is
                // sent.
                listOf(location?.guideID, location?.rootTag, location?.floor).any { it == null } -> {
                    observer.onError(IllegalArgumentException("Pin could not be resolved"))
                    return
                }
            }

            // The guide is loaded by its root tag; the guideID field is only validated.
            provider.loadGuideContent(observer, location!!.rootTag!!)

            // The event is sent after the load has been started, and only when eventObserver is
            // set.
            provider.eventObserver?.onNext(Event(Event.Key.LOCATION_SHARE_UPDATE, response))
        }

        /**
         * Lookup failures are passed straight to the guide observer.
         */
        override fun onError(error: Throwable) {
            observer.onError(error)
        }
    }

    companion object {
        /**
         * Builds a provider from a (context, event observer) pair; the pair type does not allow a
         * null observer.
         */
        private class ContentProviderFactory : (Pair<Context, Observer<Event>>) -> GuideContentProvider {
            override fun invoke(pair: Pair<Context, Observer<Event>>) =
                    GuideContentProvider(pair.first, pair.second)
        }

        private val creator: ContentProviderFactory = ContentProviderFactory()
    }
}
