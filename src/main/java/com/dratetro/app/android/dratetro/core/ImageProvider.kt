package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.cache.provider.AccountImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.AssetImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.CampaignImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.CategoryImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.GuideImageCacheProvider
import com.dratetro.app.android.dratetro.core.cache.provider.ImageBackendProvider
import com.dratetro.app.android.dratetro.core.cache.provider.ImageCacheProvider
import com.dratetro.app.android.dratetro.core.cache.provider.QuickSearchImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.RoomImageProvider
import com.dratetro.app.android.dratetro.core.cache.provider.TagImageCacheProvider
import com.dratetro.app.android.dratetro.core.cache.provider.TourImageProvider
import com.dratetro.base.data.Image
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Maybe
import io.reactivex.MaybeObserver
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * Images of a Guide: from the cache when there, else downloaded (once per image, however many ask
 * at the same time) and cached. Outdated images are delivered and then refreshed.
 *
 * The key of an image depends on its type: the Guide ID for Guide images, the category key for
 * CATEGORY, a [Frontend.TagImageTypeWrapper] for TAG, a [Frontend.RoomImageTypeWrapper] (or the
 * tag) for ROOM, the tag for PANORAMA(_THUMB), the route ID for MULTI_ROUTE, a
 * [Frontend.QuickSearchWrapper], a [Frontend.CampaignImageTypeWrapper] (or the campaign ID), and the
 * retriever wrappers for ACCOUNT and ASSET.
 */
class ImageProvider(private val context: Context) {

    private fun cacheDatabase(): SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase

    /**
     * Loads an image for the observer, first from the cache.
     */
    fun loadImage(observer: Observer<Frontend.ImageResource>, type: Image.Type, guideID: Int, data: Any) =
            loadImage(observer, type, guideID, data, cacheDatabase(), Schedulers.io())

    /**
     * Loads an image for the observer, first from the cache of the given database; the observer is
     * called on the scheduler. A cached but outdated image is delivered, and the observer then
     * follows its download.
     */
    fun loadImage(observer: Observer<Frontend.ImageResource>, type: Image.Type, guideID: Int, data: Any,
                  database: SQLiteDatabase, scheduler: Scheduler) {
        val holder = Ref.ObjectRef<Disposable?>()
        val subscribed = Ref.BooleanRef()
        val databaseProvider = ImageDatabaseProvider(database)
        val refresh = download(type, guideID, data, databaseProvider).filter { it.format != Image.Format.EMPTY }.observeOn(scheduler)

        bundleFirst(type, LogBlockedGuideBundle8)
                .andThen(cached(type, guideID, data, databaseProvider))
                .filter(HasUriOrEmptyFormat)
                .switchIfEmpty(download(type, guideID, data, databaseProvider).firstElement().map(MaybeResourceToFlaggedPair))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(StoreDisposable(holder))
                .observeOn(scheduler)
                .doOnSuccess(HandleResult(refresh, observer, holder, subscribed))
                .filter(HasNonEmptyFormat)
                .map(PairToFirstResource)
                .subscribe(object : MaybeObserver<Frontend.ImageResource> {
                    override fun onSubscribe(d: Disposable) {
                        holder.element = holder.element ?: d
                    }

                    override fun onSuccess(resource: Frontend.ImageResource) {
                        observer.onNext(resource)
                        // Without the flag the observer does not follow a download
                        if (subscribed.element) observer.onComplete()
                    }

                    override fun onError(e: Throwable) {
                        if (!subscribed.element) ForwardDisposable(holder, observer, subscribed)(Disposables.disposed())
                        observer.onError(e)
                    }

                    override fun onComplete() {
                        if (!subscribed.element) ForwardDisposable(holder, observer, subscribed)(Disposables.disposed())
                        observer.onComplete()
                    }
                })
    }

    /**
     * The image, from the cache unless missing or outdated, else downloaded; completes empty when
     * there is none.
     */
    fun getImageObservable(type: Image.Type, guideID: Int, key: Any, database: SQLiteDatabase = cacheDatabase()): Observable<Frontend.ImageResource> {
        val databaseProvider = ImageDatabaseProvider(database)
        val downloaded = download(type, guideID, key, databaseProvider).map(ResourceToFlaggedPair)
        return bundleFirst(type, LogBlockedGuideBundle4)
                .andThen(cached(type, guideID, key, databaseProvider))
                .filter(HasUriOrEmptyFormat)
                .toObservable()
                .switchIfEmpty(downloaded)
                // An outdated image is refreshed; the cached one stays when that fails
                .concatMap { if (it.second) downloaded.onErrorReturnItem(it.first to false) else Observable.just(it) }
                .filter(HasNonEmptyFormat)
                .map(PairToFirstResource)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Category and quick search images come with the Guide's image bundle: wait for it first.
     */
    private fun bundleFirst(type: Image.Type, onBlocked: (Throwable) -> Unit): Completable =
            if (type == Image.Type.CATEGORY || type == Image.Type.QUICK_SEARCH)
                guideBundle.timeout(GUIDE_BUNDLE_TIMEOUT, TimeUnit.SECONDS).doOnError(onBlocked).onErrorComplete()
            else Completable.complete()

    /**
     * The cached image with whether it is outdated.
     */
    private fun cached(type: Image.Type, guideID: Int, key: Any, database: () -> SQLiteDatabase): Maybe<Pair<Frontend.ImageResource, Boolean>> =
            Maybe.concat(cacheProviders(type, guideID, key, database).map { Maybe.create(it.asMaybe()) }).firstElement()

    private fun cacheProviders(type: Image.Type, guideID: Int, key: Any, database: () -> SQLiteDatabase): List<ImageCacheProvider> =
            when (type) {
                Image.Type.GUIDE_SQUARE, Image.Type.GUIDE_LANDSCAPE, Image.Type.GUIDE_PORTRAIT ->
                    listOf(GuideImageCacheProvider(database, type, (key as? Int) ?: guideID))
                Image.Type.CATEGORY -> listOf(CategoryImageProvider(database, type, guideID, key.toString()))
                Image.Type.TAG -> ((key as? Frontend.TagImageTypeWrapper) ?: Frontend.TagImageTypeWrapper(key.toString())).let {
                    listOfNotNull(TagImageCacheProvider(database, type, it.tag),
                            CategoryImageProvider(database, type, guideID, it.tag).takeIf { _ -> it.categoryFallback })
                }
                Image.Type.ROOM, Image.Type.PANORAMA, Image.Type.PANORAMA_THUMB ->
                    listOf(RoomImageProvider(database, type, (key as? Frontend.RoomImageTypeWrapper)?.tag ?: key.toString()))
                Image.Type.MULTI_ROUTE -> listOf(TourImageProvider(database, type, guideID, key as Int))
                Image.Type.QUICK_SEARCH -> (key as Frontend.QuickSearchWrapper).let {
                    listOf(QuickSearchImageProvider(database, type, guideID, it.fileName, it.fileExtension))
                }
                Image.Type.CAMPAIGN, Image.Type.CAMPAIGN_PANORAMA ->
                    listOf(CampaignImageProvider(database, type, guideID, (key as? Frontend.CampaignImageTypeWrapper)?.id ?: key as Int))
                Image.Type.ACCOUNT -> listOf(AccountImageProvider(database, type, key as Backend.AccountImageRetrieverWrapper))
                Image.Type.ASSET -> listOf(AssetImageProvider(database, type, key as Backend.AssetImageRetrieverWrapper))
                else -> emptyList()
            }

    /**
     * Downloads an image; who asks for an image being downloaded gets that download's result.
     */
    private fun download(type: Image.Type, guideID: Int, key: Any, database: () -> SQLiteDatabase): Observable<Frontend.ImageResource> {
        // A campaign wrapper asks for the panorama by its flag
        val imageType = if ((key as? Frontend.CampaignImageTypeWrapper)?.panorama == true) Image.Type.CAMPAIGN_PANORAMA else type
        val semaphoreKey = Triple(imageType, guideID, key)
        return Observable.create { emitter: ObservableEmitter<Frontend.ImageResource> ->
            val waiting = SingleImageObserver(emitter)
            val first = synchronized(downloadSemaphore) {
                downloadSemaphore[semaphoreKey]?.add(waiting)?.let { false } ?: run {
                    downloadSemaphore[semaphoreKey] = mutableListOf(waiting)
                    true
                }
            }
            if (first) {
                Observable.create(ImageBackendProvider(context, database, imageType, guideID, key))
                        .doOnError(LogDownloadFailure(imageType, key))
                        .subscribe(DispatchResource(semaphoreKey), DispatchError(semaphoreKey)) {
                            synchronized(downloadSemaphore) { downloadSemaphore.remove(semaphoreKey) }?.forEach { it.onComplete() }
                        }
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Hands a single downloaded image to the emitter of one who asked, and ends its stream.
     */
    private class SingleImageObserver(private val emitter: ObservableEmitter<Frontend.ImageResource>) : Observer<Frontend.ImageResource> {
        override fun onSubscribe(d: Disposable) {}

        override fun onNext(resource: Frontend.ImageResource) {
            emitter.onNext(resource)
            emitter.onComplete()
        }

        override fun onError(e: Throwable) {
            emitter.tryOnError(e)
        }

        override fun onComplete() {
            emitter.onComplete()
        }
    }

    /**
     * Removes image files that no cached image refers to any more, and image rows whose file is
     * gone.
     */
    class CacheMaintainer(context: Context, private val databaseProvider: () -> SQLiteDatabase = CacheDatabaseProvider(context)) :
            CacheMaintenanceEngine.CacheMaintainer(context, "Image") {

        override fun subscribeActual(emitter: CompletableEmitter) {
            val database = databaseProvider()
            val databases = Databases(database)
            if (databases.isTablePresent(Tables.Images.tableName)) {
                val known = mutableSetOf<String>()
                database.rawQuery("SELECT id, path FROM ${Tables.Images.tableName} WHERE path IS NOT NULL", arrayOf<String>()).use { cursor ->
                    while (cursor.moveToNext()) {
                        val path = cursor.getString(1)
                        if (File(path).exists()) known.add(path)
                        else database.delete(Tables.Images.tableName, "id = @id", arrayOf(cursor.getLong(0).toString()))
                    }
                }
                CacheUtils.getCacheRootDirectory(context).walkTopDown()
                        .filter { it.isDirectory && CustomsDirectoryMatcher(it) }
                        .flatMap { directory -> directory.listFiles().orEmpty().filter(IsFileFilter).asSequence() }
                        .filterNot { it.path in known }
                        .forEach {
                            Timber.v("Deleting image file '%s' no cached image refers to", it)
                            it.delete()
                        }
            }
            emitter.onComplete()
        }

        override fun equals(other: Any?) = other is CacheMaintainer

        override fun hashCode() = CacheMaintainer::class.hashCode()
    }

    /**
     * Stores images that arrive with other data.
     */
    abstract class ImageCacher(protected val context: Context, protected val database: SQLiteDatabase, protected val type: Image.Type) {

        /**
         * An account's image (Base64-encoded image data), stored in the global ACCOUNT directory.
         */
        class AccountImage(context: Context, database: SQLiteDatabase, type: Image.Type) : ImageCacher(context, database, type) {

            fun update(image: String?, accountID: Int): Frontend.ImageResource? = image?.let { runCatching {
                val directory = CacheUtils.getCacheDirectories(null, context)[DataHub.DirectoryName.ACCOUNT]!!
                val file = CacheUtils.storeInFS(File(directory, CacheUtils.getAccountImageFileName(accountID.toString())), image)
                val format = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        .also { BitmapFactory.decodeFile(file.path, it) }.outMimeType.let { Image.Format.get(it) }
                val now = Instant.now(Clock.systemUTC())
                Tables.Images.create(database)
                Tables.Account.Image.create(database)
                val imageID = Databases(database).upsert2(Tables.Images, ContentValues().apply {
                    put("path", file.path)
                    putNull("origin")
                    put("type", type.name)
                    put("format", format.name)
                    put("updated", now.toString())
                }, "path = @path", arrayOf(file.path), "id")
                database.insertWithOnConflict(Tables.Account.Image.tableName, null, ContentValues().apply {
                    put("account_id", accountID)
                    put("image_id", imageID)
                    put("updated", Instants.encode(now))
                }, SQLiteDatabase.CONFLICT_REPLACE)
                Frontend.ImageResource(null, file.path, now, format)
            }.onFailure { Timber.w(it, "Failed to cache the image of account %d", accountID) }.getOrNull() }
        }
    }

    companion object {
        /**
         * Seconds to wait for a Guide's image bundle before looking for its images anyway.
         */
        private const val GUIDE_BUNDLE_TIMEOUT = 30L

        /**
         * Who waits for which image being downloaded.
         */
        val downloadSemaphore: MutableMap<Triple<Image.Type, Int, Any>, MutableList<Observer<Frontend.ImageResource>>> = ConcurrentHashMap()

        @Volatile
        private var guideBundle: CompletableSubject = CompletableSubject.create().also { it.onComplete() }

        /**
         * Completes once no Guide image bundle is being downloaded (or after waiting too long).
         */
        val guideBundleSemaphore: Completable
            get() = guideBundle.timeout(GUIDE_BUNDLE_TIMEOUT, TimeUnit.SECONDS).doOnError(LogBlockedGuideBundle).onErrorComplete()

        /**
         * Marks a Guide image bundle download as running until the returned subject completes.
         */
        internal fun blockGuideBundle(): CompletableSubject = CompletableSubject.create().also { guideBundle = it }
    }
}
