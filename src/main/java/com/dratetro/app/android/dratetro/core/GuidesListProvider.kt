/*
 * Loads paged lists of guide abstracts from a local SQLCipher cache and from a backend request,
 * and exposes both as RxJava streams. GuidesCacheProvider reads cached rows and pairs each guide
 * with an outdated flag. GuidesBackendProvider sends the request, writes each returned batch
 * through Cacher inside a transaction, and emits only batches that were fully stored.
 * loadGuidesList reads the cache first, goes to the backend when the cache yields nothing, and
 * falls back to the cache if the backend fails. CacheMaintainer refetches outdated rows through
 * GuideBackendProvider and rewrites them with Cacher. Both providers reject the main thread, so
 * they must be subscribed on a background scheduler.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker
import com.dratetro.app.android.dratetro.core.networking.Errors
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Location
import com.google.common.base.Preconditions
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Holds the context used by the nested providers and by loadGuidesList, which wires them into a
 * single stream.
 */
@Keep
class GuidesListProvider(internal val context : Context) {
    /**
     * Each instance serves one subscription, because subscribe overwrites the stored emitter that
     * the Retrofit callbacks later report to.
     */
    class GuidesBackendProvider(context: Context,
                                private val database : () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
                                @IntRange(from = 0) val offset : Int = 0,
                                @IntRange(from = 0) private val count: Int = 10,
                                private val location : Location?) : ObservableOnSubscribe<List<Backend.GuideAbstract>>, Callback<UnifiedBackendRequest.StrictResponse> {
        // Set only in subscribe, so a callback that arrives before subscribe would throw
        // UninitializedPropertyAccessException.
        private lateinit var observer : ObservableEmitter<List<Backend.GuideAbstract>>
        private val context = context
        // The factory is first called inside onResponse and the result is then reused, so the
        // transaction and every Cacher in a response share one connection.
        private val db : SQLiteDatabase by lazy { database() }

        // Runs block only when the result stored for function passes the reified check; because of
        // erasure that check sees only the List class, so element types are not verified, and a
        // missing or differently typed result is skipped without any error.
        inline fun <reified T : List<BackendFunctionResult>> UnifiedBackendRequest.StrictResponse.apply(function: UnifiedBackendRequest.Builder.Function, block : (T) -> Unit) {
            this[function]
                .let { if(it is T) block(it) }
        }

        // tryOnError does not throw when the downstream is already disposed.
        override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
            Timber.w(t, "Failed to load list of Guides")

            observer.tryOnError(t)
        }

        override fun onResponse(call: Call<UnifiedBackendRequest.StrictResponse>, response: Response<UnifiedBackendRequest.StrictResponse>) {
            // The callback writes to the database, so it must not run on the main thread.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            // Both the HTTP status and the body's own success flag must hold; a null body counts
            // as a failure.
            if(response.isSuccessful && response.body()?.isSuccessful() ?: false) {
                Timber.i("Querying backend successful, processing data.")

                Tables.Address.create(db)
                Tables.Guide.List.create(db)

                response.body()
                    ?.apply<List<UnifiedBackendRequest.GuidesListFunction.Result>>(UnifiedBackendRequest.Builder.Function.GUIDES_LIST) { results ->
                        results.forEach { guidesList ->
                            val cacher = Cacher(context, database = { db })

                            // all() stops at the first false or exception, so the rest of the
                            // batch is not written; the transaction is then never marked
                            // successful, and endTransaction rolls back the writes already made.
                            db.beginTransaction()
                            val successfulPush = guidesList.all {
                                try {
                                    cacher.apply(it)
                                } catch (e: Exception) {
                                    false
                                }
                            }

                            // A batch that fails to cache is dropped without emitting anything,
                            // and the stream still completes normally.
                            if(successfulPush) {
                                Timber.v("Received %d Guides from backend.", guidesList.size)
                                db.setTransactionSuccessful()

                                guidesList.map {
                                    // A guide with distance exactly 0.0 is re-emitted with imagery
                                    // built from the configured API URI and its guideID, and with
                                    // distance null; a guide at 1.2 passes through unchanged.
                                    if(it.distance == 0.0) {
                                        it.copy(imagery = Backend.Imagery(DratetroManager.getInstance().settingsProvider.configApiUri, it.guideID), distance = null)
                                    } else {
                                        it
                                    }
                                }.let(observer::onNext)
                            } else {
                                Timber.w("Failed to cache %d Guides received from backend.", guidesList.size)
                            }

                            // Runs on both paths and commits only when setTransactionSuccessful
                            // was called first.
                            db.endTransaction()
                        }
                    }

                // Completes after every batch has been handled, even when some failed or no
                // GUIDES_LIST result was present.
                observer.onComplete()
            } else {
                Timber.w("Backend replied with a negative response (%s)", response.message())
                observer.tryOnError(Errors.ApiError(response.code(), response.message()))
            }
        }

        // Stores the emitter before queuing the call, because the response arrives later on the
        // callback methods above.
        override fun subscribe(observer: ObservableEmitter<List<Backend.GuideAbstract>>) {
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.i("Querying backend for guides.")

            this.observer = observer

            // The location is sent as a LatLong only when one was given.
            UnifiedBackendRequest.Builder()
                .add(UnifiedBackendRequest.GuidesListFunction(offset, count, location?.let { Backend.LatLong(it.latitude, it.longitude) }))
                .call(context, this)
        }
    }

    /**
     * Emits at most one insertion-ordered map from guide to outdated flag, then completes. The
     * default count of -1 becomes LIMIT -1, which SQLite treats as no limit.
     */
    class GuidesCacheProvider(private val context: Context,
                                     private val database : () -> SQLiteDatabase,
                                     private val location : Location?,
                                     @IntRange(from = 0) val offset: Int = 0,
                                     private val count: Int = -1) : ObservableOnSubscribe<Map<Backend.GuideAbstract, Boolean>> {
        override fun subscribe(observer: ObservableEmitter<Map<Backend.GuideAbstract, Boolean>>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Querying local cache for guides.")

            // LinkedHashMap keeps the ordering from the query's ORDER BY.
            val guides = LinkedHashMap<Backend.GuideAbstract, Boolean>()

            try {
                val db = database()
                Tables.Address.create(db)
                Tables.Guide.List.create(db)

                // When no location is given, the distance column is selected as null under the
                // same alias, so the ORDER BY and the cursor read still find it.
                val dist = Tables.Methods.Distance("lat", "lon", "@lat", "@lon")

                // Nulls are filtered from the bind arguments, so with no location there are no
                // arguments to bind. GROUP BY gl._id collapses duplicate join rows to one per
                // guide, and count and offset are written into the SQL text.
                db.rawQuery("""
                        SELECT *, ${if(location != null) dist.toString() else "null AS ${dist.resultAlias}"} 
                        FROM ${Tables.Guide.List.tableName} AS gl 
                        JOIN ${Tables.Address.tableName} AS a ON (a.id = gl.address_id)                             
                        GROUP BY gl._id
                        ORDER BY ${dist.resultAlias}, name
                        LIMIT ${count}
                        OFFSET ${offset}
                    """, arrayOf(location?.latitude, location?.longitude).filterNotNull().toTypedArray()).use {
                    val c = Cursors(it)
                    while(it.moveToNext()) {
                        val address = Backend.Address(
                            c.getInt("id"),
                            c.tryString("administrativarea"),
                            c.getString("city"),
                            c.getString("thoroughfare"),
                            c.getString("thoroughfare_no"),
                            c.getString("postalcode"),
                            c.getDouble("lat"),
                            c.getDouble("lon"))
                        // Offline availability depends on whether a map file exists for the guide
                        // id. The guide counts as currently loaded when the current tag's
                        // buildingID equals that id. A null updated column is parsed as the text
                        // "0".
                        val guide = Backend.GuideAbstract(
                            c.getInt("_id"),
                            c.getString("roottag"),
                            c.getString("name"),
                            address,
                            position = Backend.LatLong(
                                c.getDouble("lat"),
                                c.getDouble("lon")),
                            distance = c.tryDouble(dist.resultAlias),
                            isAvailableOffline = CacheUtils.getMapFile(context, c.getInt("_id").toLong(), 0)
                                .exists(),
                            isCurrentlyLoaded = DratetroManager.getInstance().currentTag?.buildingID == c.getInt("_id").toLong(),
                            updateInstant = Instants.parse(c.tryString("updated", defaultValue = "0")!!))
                        // The outdated flag uses TimeOut.GUIDE_LIST on the stored updated instant.
                        val outdated = TimeOut.GUIDE_LIST.hasPassed(c.tryInstant("updated"))

                        guides.put(guide, outdated)
                    }

                    // An empty result emits nothing and only completes, which lets switchIfEmpty
                    // in loadGuidesList fall through to the backend.
                    if(!guides.isEmpty()) {
                        observer.onNext(guides)
                    }
                }

                observer.onComplete()
            } catch(e : Exception) {
                Timber.e(e, "Error while querying local cache for guides.")

                observer.tryOnError(e)
            }
        }
    }

    /**
     * Upserts a guide's address row and guide row, and stamps the guide row with the current UTC
     * time. It runs directly during a backend batch and as a map step in CacheMaintainer.
     */
    class Cacher(private val context: Context, private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }) :
        Function<Backend.GuideAbstract, Boolean> {
        override fun apply(guide: Backend.GuideAbstract): Boolean {
            val db = database()
            Tables.Address.create(db)
            Tables.Guide.List.create(db)

            val cv = ContentValues()
            val addCV = ContentValues()

            addCV.put("id", guide.address.id)
            addCV.put("administrativarea", guide.address.administrativeArea)
            addCV.put("city", guide.address.city)
            addCV.put("postalcode", guide.address.postalCode)
            addCV.put("thoroughfare", guide.address.thoroughfare)
            addCV.put("thoroughfare_no", guide.address.thoroughfareNo)
            addCV.put("lat", guide.address.latitude)
            addCV.put("lon", guide.address.longitude)

            // The guide row's address_id repeats the address id, which links the two rows through
            // the join in GuidesCacheProvider.
            cv.put("_id", guide.guideID)
            cv.put("name", guide.guideName)
            cv.put("roottag", guide.rootTag)
            cv.put("address_id", guide.address.id)
            // Instant.toString writes ISO-8601 text, which CacheMaintainer compares as text
            // against another Instant string.
            cv.put("updated", Instant.now(Clock.systemUTC()).toString())

            // Both upserts always run; the result is only true if both succeeded
            return Databases(db).upsert(Tables.Address.tableName, addCV, "id = @aid",
                arrayOf(guide.address.id.toString())) and
                    Databases(db).upsert(Tables.Guide.List.tableName, cv,
                        "_id = @gid",
                        arrayOf(guide.guideID.toString()))
        }
    }
    /**
     * Sends a tag-info request for tagID, chained to a guide-info request that reads field
     * tag.building_id from the first TAG_INFO result. One abstract is emitted for each guide-info
     * result; fields not passed keep the constructor defaults.
     */
    @VisibleForTesting
    class GuideBackendProvider(context: Context, private val tagID : String) : ObservedBackendProvider<Backend.GuideAbstract>(context) {
        override val description: String = "Guide metadata"

        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder =
            builder.add(UnifiedBackendRequest.TagInfoFunction(tagID))
                    .add(UnifiedBackendRequest.GuideInfoFunction(UnifiedBackendRequest.Builder.Function.TAG_INFO, 0, "tag.building_id"))

        /**
         * A missing or non-list result emits nothing, and filterIsInstance drops elements of any
         * other type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            (response.body()?.get(UnifiedBackendRequest.Builder.Function.GUIDE_INFO) as? List<*>)
                    ?.filterIsInstance<UnifiedBackendRequest.GuideInfoFunction.Result>()
                    ?.forEach {
                        observer.onNext(Backend.GuideAbstract(
                            guideID = it.id.toInt(),
                            rootTag = it.roottag,
                            guideName = it.name,
                            address = it.address,
                            position = it.position))
                    }
        }
    }

    /**
     * Finds guide rows whose updated value is older than the cutoff or null, refetches each by its
     * roottag, and stores the result through Cacher. A false from Cacher is turned into an error,
     * which fails the merged Completable. The maintainer subscribes to that Completable itself.
     */
    class CacheMaintainer(context: Context, private val database : () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase })
        : CacheMaintenanceEngine.CacheMaintainer(context, "Guides List") {
        override fun subscribeActual(emitter: CompletableEmitter) {
            val observables = mutableListOf<Observable<Boolean>>()
            val db = Databases(database())

            // The cutoff comes from getBestAfterDate with a negative two-hour duration and is
            // compared as text against the stored strings.
            db.query(Tables.Guide.List.tableName, arrayOf("roottag", "updated"),
                "updated < @timeout OR updated IS NULL",
                arrayOf(TimeOut.GUIDE_LIST.getBestAfterDate(Duration.ofHours(-2)).toString())).use {
                Timber.v("Found %d outdated Guide abstract(s), checking for updates", it.count)

                val c = Cursors(it)

                while(it.moveToNext()) {
                    // These observables are only built in this loop; the network requests start
                    // when the merged Completable is subscribed.
                    val observable = Observable.create(GuideBackendProvider(context, c.getString("roottag")))
                            .map(Cacher(context, database))

                    observable.doOnNext { updated ->
                        if(!updated) {
                            // Completable.merge stops at the first error and disposes the other
                            // refreshes still running.
                            throw RuntimeException()
                        }
                    }.let(observables::add)
                }
            }

            // With no outdated rows, the merge of an empty list completes at once.
            observables.map(Completable::fromObservable)
                    .let(Completable::merge)
                    .subscribe(this)
        }

    }

    /**
     * The caller's observer receives lists; updateObserver receives background refreshes and
     * defaults to a TestObserver that discards them. subscribeOn(Schedulers.io()) at the end meets
     * the providers' off-main-thread checks.
     */
    fun loadGuidesList(observer : Observer<List<Backend.GuideAbstract>>,
                       @IntRange(from= 0) offset : Int = 0,
                       count : Int = 5,
                       location: Location? = null,
                       forceRefresh : Boolean = false,
                       db : SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase,
                       updateObserver : Observer<List<Backend.GuideAbstract>> = TestObserver()) {
        Timber.v("Loading Guides %d to %d from location %s", offset, offset + count, location)

        // All providers and Cachers created below share this one connection.
        val database = { db }

        // With forceRefresh the cache is empty, so switchIfEmpty goes straight to the backend.
        val cache = if(!forceRefresh) {
            Observable.create(GuidesCacheProvider(context, database, location, offset, count))
        } else {
            Observable.empty()
        }

        // This observable is cold, so the stale-refresh path and the empty-cache path each send
        // their own request.
        val backend =
                Observable.create(GuidesBackendProvider(context, database, offset, count, location))

        // These holders are shared by the lambdas. disposable keeps the cache subscription; when
        // no separate refresh runs, it is handed to updateObserver as its onSubscribe.
        // manualSubscribed records that handoff so completion is forwarded at the end.
        val disposable = Ref.ObjectRef<Disposable>()
        val manualSubscribed = Ref.BooleanRef()

        cache.doOnSubscribe {
            disposable.element = it
        }.doOnNext {
            // Outdated cache entries trigger a refresh delivered to the update observer
            if(it.values.contains(true)) {
                // A stale entry, for example flags {false, true, false}, starts a separate backend
                // subscription whose errors are swallowed; that stream completes updateObserver
                // itself, so manualSubscribed stays false.
                backend.onErrorResumeNext(Observable.empty()).subscribe(updateObserver)
            } else {
                // With no stale entries, updateObserver is tied to the main stream and later gets
                // only its completion, with no items.
                disposable.element?.let {
                    updateObserver.onSubscribe(it)
                    manualSubscribed.element = true
                }
            }
        }.switchIfEmpty { downstream ->
            // Nothing cached: load from the backend, falling back to the cache if the request fails
            val backendError = Ref.ObjectRef<Throwable?>()

            // On this path backend results reach only the main observer, while updateObserver
            // shares the cache disposable and completes with the main stream.
            backend.doOnSubscribe {
                disposable.element?.let {
                    updateObserver.onSubscribe(it)
                    manualSubscribed.element = true
                }
            }.doOnError {
                // The error is stored so the fallback can raise it again if the second cache read
                // is also empty. onExceptionResumeNext handles only Exception subclasses. The
                // download worker gets the offset and coordinates, using 0.0 for each when
                // location is null. For example, with forceRefresh and cached rows, a failed
                // request still delivers the cached list, and backend lists are mapped to flags
                // that are all false.
                backendError.element = it

                DownloadScheduleWorker.enqueue(context, offset, doubleArrayOf(location?.latitude ?: 0.0, location?.longitude ?: 0.0))
            }.onExceptionResumeNext { itt ->
                Observable.create(GuidesCacheProvider(context, database, location, offset, count))
                    .switchIfEmpty(backendError.element?.let { Observable.error<Map<Backend.GuideAbstract, Boolean>>(it) }
                        ?: Observable.empty<Map<Backend.GuideAbstract, Boolean>>())
                    .map { it.keys.toList() }
                    .subscribe(itt)
            }.map { guides ->
                guides.map { it to false }
                    .toMap()
            }.subscribe(downstream)
        }.doOnNext {
            // Logged once for each emitted map.
            Timber.v("Loaded %d Guide abstracts.", it.size)
        }.doOnComplete {
            // Completion is forwarded only when updateObserver was handed the cache disposable;
            // otherwise its own refresh stream completes it.
            if(manualSubscribed.element) {
                updateObserver.onComplete()
            }
        }.map { it.keys.toList() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
        .subscribe(observer)
    }

}
