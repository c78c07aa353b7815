/*
 * Downloads one cached image of a Guide and reports it through an RxJava emitter. `download` picks
 * a source for the image type: a static Guide URL, a backend function, a stored Campaign origin,
 * an Asset URI, the location sharing API, an inline Base64 image or the app's assets. `fetch` then
 * enqueues an OkHttp call whose `CachingDownloader` callback writes the cache row, emits the
 * read-back resource and completes the emitter, so those branches finish after `download` returns.
 * `GuideBundle` fills the same cache from one ZIP: it routes each entry to the downloader and file
 * name its image kind would use, while holding the bundle semaphore until it ends.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.core.CategoryFileNameMapper
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ImageDownloadCallback
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder
import com.dratetro.base.data.Image
import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.account.requests.GetAccountImageRequest
import com.dratetro.locationsharing.model.account.responses.GetAccountImageBody
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipInputStream
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.Call
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException
import timber.log.Timber

/**
 * Downloads one image of a Guide (the [type] and the [key] from [ImageProvider]) into the cache
 * and emits it once stored.
 *
 * Guide images come from the static Guide image URLs, Category, Tag, Room and Tour images from the
 * URL the backend names for them, Campaign images from the origin their Campaign stored, Asset
 * images from the Asset's URI and Account images through the location sharing API; the pin image
 * of a share without an account comes with the app. Quick search images come only with the
 * [GuideBundle].
 */
class ImageBackendProvider(
        override val context: Context,
        override val database: () -> SQLiteDatabase,
        override val type: Image.Type,
        override val guideID: Int,
        private val key: Any
) : IImageBackendProvider {

    /**
     * These holders carry the arguments the downloader factories and database functions below
     * take, and the five with an `observer` tie that emitter to the image being fetched.
     */
    class Account(val context: Context, val db: SQLiteDatabase, val type: Image.Type, val account: Backend.AccountImageRetrieverWrapper)
    class Asset(val database: () -> SQLiteDatabase, val asset: Backend.AssetImageRetrieverWrapper)
    class Campaign(val campaignID: Int, val observer: ObservableEmitter<Frontend.ImageResource>)
    class Category(val categoryKey: String, val observer: ObservableEmitter<Frontend.ImageResource>)
    class MultiDestination(val routeID: Int, val observer: ObservableEmitter<Frontend.ImageResource>)
    class QuickSearch(val database: () -> SQLiteDatabase)
    class Room(val roomID: Long, val observer: ObservableEmitter<Frontend.ImageResource>)
    class Room4Tag(val tagID: String, val observer: ObservableEmitter<Frontend.ImageResource>)

    /**
     * Branches that use `fetch` or the account API complete or fail the observer later from their
     * callback. The other branches complete it before returning.
     */
    override fun download(observer: ObservableEmitter<Frontend.ImageResource>) {
        Timber.v("Downloading %s image (%s) of Guide %d", type, key, guideID)
        /**
         * Failed `key` casts, database errors and failed synchronous backend calls all land in the
         * catch below. Failures of enqueued calls reach the observer only through the downloader
         * callbacks.
         */
        try {
            when (type) {
                // Any trailing '/' is dropped from the config API URI before the URL is built. The
                // file name depends on `type.ordinal`, which `GuideBundle.cacher` also uses, so
                // reordering `Image.Type` renames these files.
                Image.Type.GUIDE_SQUARE, Image.Type.GUIDE_LANDSCAPE, Image.Type.GUIDE_PORTRAIT -> fetch(
                        Backend.Imagery.getGuideImageURL(DratetroManager.getInstance().settingsProvider.configApiUri.trimEnd('/'), guideID, type),
                        customs(CacheUtils.getLogoFileName(guideID.toLong(), type.ordinal)),
                        GuideImageDownloader(observer, database, type, guideID.toLong()))

                // `key` must be a String category here, or the cast throws and the observer gets
                // the error.
                Image.Type.CATEGORY -> (key as String).let { category ->
                    fetch(imageUri(UnifiedBackendRequest.CategoryImageFunction(guideID.toLong(), category), Builder.Function.CATEGORY_IMAGE),
                            customs(CacheUtils.getCategoryImageFileName(category)),
                            CategoryImageDownloaderFactory(guideID, Category(category, observer), database, type)())
                }

                // The backend sends a Tag's image itself (Base64)
                Image.Type.TAG -> ((key as? Frontend.TagImageTypeWrapper) ?: Frontend.TagImageTypeWrapper(key.toString())).let { tag ->
                    val downloader = Room4TagImageDownloaderFactory(guideID, Room4Tag(tag.tag, observer), database, type)()
                    // The request runs synchronously. A failed HTTP status, an empty body or a
                    // missing or differently typed first result each leaves `image` null.
                    val image = Builder().add(UnifiedBackendRequest.CustomerImageFunction(tag.tag, tag.categoryFallback)).execute(context)
                            ?.takeIf { it.isSuccessful }?.body()?.get(Builder.Function.CUSTOMER_IMAGE)
                            ?.firstOrNull() as? UnifiedBackendRequest.CustomerImageFunction.Result
                    // With no image, `onEmpty` records the empty result and, as
                    // `CachingDownloader.onEmpty` shows, completes the observer.
                    if (image?.image == null) downloader.onEmpty() else {
                        val format = Image.Format.get(image.mimeType)
                        // The extension is the format name in lower case, so PNG gives `<customer
                        // file>.png`. `Locale.ENGLISH` keeps that lower-casing the same under
                        // every device locale.
                        val file = CacheUtils.storeInFS(File("${customs(CacheUtils.getCustomerImageFileName(tag.tag)).path}.${format.name.lowercase(Locale.ENGLISH)}"), image.image)
                        // No URL exists for an inline image, so the origin is null and the default
                        // selector finds the row by path.
                        downloader.store(null, file.path, format)?.let(observer::onNext)
                        observer.onComplete()
                    }
                }

                // The tag is mapped to a room first. The room record then supplies the URI of the
                // plain, panorama or panorama-thumb image.
                Image.Type.ROOM, Image.Type.PANORAMA, Image.Type.PANORAMA_THUMB -> {
                    // `key` is either a `RoomImageTypeWrapper` or anything whose `toString` is the
                    // tag ID.
                    val tagID = (key as? Frontend.RoomImageTypeWrapper)?.tag ?: key.toString()
                    val roomID = Databases(TagDatabaseLookup(database)()).singleLongValue(Tables.Room.Tag.tableName, "room_id", "tag_id = @tid", arrayOf(tagID))
                    // A tag without a room just completes: nothing is emitted and `onEmpty` is not
                    // called.
                    if (roomID == null) observer.onComplete() else {
                        // If the room cannot be loaded, `room` is null, so the URI is null and
                        // `fetch` reports `onEmpty`.
                        val room = (Builder().add(UnifiedBackendRequest.LoadRoomFunction(guideID.toLong(), roomID)).execute(context)?.body()
                                ?.get(Builder.Function.LOAD_ROOM)?.firstOrNull() as? UnifiedBackendRequest.LoadRoomFunction.Result)?.room
                        // This `when` and the file-name `when` below must choose the same kind, or
                        // a panorama would be cached under the room image's name.
                        fetch(when (type) {
                            Image.Type.PANORAMA -> room?.panoramaImageUriPart
                            Image.Type.PANORAMA_THUMB -> room?.panoramaThumbUriPart
                            else -> room?.imageUriPart
                        }, customs(when (type) {
                            Image.Type.PANORAMA -> CacheUtils.getPanoramaImageFileName(roomID)
                            Image.Type.PANORAMA_THUMB -> CacheUtils.getPanoramaThumbImageFileName(roomID)
                            else -> CacheUtils.getRoomImageFileName(roomID)
                        }), RoomImageDownloaderFactory(guideID, Room(roomID, observer), database, type)())
                    }
                }

                // `key` must be the Int route ID.
                Image.Type.MULTI_ROUTE -> (key as Int).let { routeID ->
                    fetch(imageUri(UnifiedBackendRequest.MultiDestinationImageFunction(guideID, routeID), Builder.Function.MULTI_DESTINATION_ROUTE_IMAGE),
                            customs(CacheUtils.getMultiDestinationRouteImageFileName(routeID)),
                            MultiDestinationImageDownloaderFactory(guideID, MultiDestination(routeID, observer), database, type)())
                }

                Image.Type.CAMPAIGN, Image.Type.CAMPAIGN_PANORAMA -> {
                    // `key` is either a `CampaignImageTypeWrapper` or a bare Int campaign ID.
                    val campaignID = (key as? Frontend.CampaignImageTypeWrapper)?.id ?: key as Int
                    // The origin comes from the stored image row linked to the Campaign, filtered
                    // by the type name. CAMPAIGN and CAMPAIGN_PANORAMA therefore read different
                    // rows, and `LIMIT 1` picks one when several match.
                    val origin = Databases(ImageUriLookupDatabaseFunction(database)()).rawQuery("""
                            SELECT i.origin FROM ${Tables.Images.tableName} AS i
                            INNER JOIN ${Tables.Campaign.Image.tableName} AS ci ON (ci.image_id = i.id)
                            WHERE ci.campaign_id = @cid AND i.type = @type
                            LIMIT 1
                        """.trimIndent(), arrayOf(campaignID.toString(), type.name)).use { Cursors(it).tryString("origin", true) }
                    // The `_p` suffix keeps the panorama file apart from the regular campaign
                    // image of the same ID.
                    fetch(origin, customs(CacheUtils.getCampaignImageFileName(campaignID) + if (type == Image.Type.CAMPAIGN_PANORAMA) "_p" else ""),
                            CampaignImageDownloaderFactory(guideID, Campaign(campaignID, observer), database, type)())
                }

                // Asset images go to the ACCOUNT directory of the global cache, not to the Guide's
                // CUSTOMS directory.
                Image.Type.ASSET -> (key as Backend.AssetImageRetrieverWrapper).let { wrapper ->
                    val asset = Asset(database, wrapper)
                    fetch(wrapper.assetUri, global(DataHub.DirectoryName.ACCOUNT, CacheUtils.getAssetImageFileName(wrapper.assetAlias)),
                            AssetImageDownloader(observer, asset, AssetDatabaseFunction(asset), type, guideID.toLong()))
                }

                // No HTTP fetch happens here. `AccountImageCallback` receives the API answer and
                // is handed the observer to report to.
                Image.Type.ACCOUNT -> (key as Backend.AccountImageRetrieverWrapper).let { wrapper ->
                    LocationSharing.instance.sendUnifiedApiRequest(
                            arrayOf(RawApiRequest(GetAccountImageRequest(wrapper.accountId), GetAccountImageBody::class)),
                            AccountImageCallback(observer, Account(context, AccountDatabaseFunction(database)(), type, wrapper)))
                }

                // A share without an account shows the app's pin image (assets/shared/pintag.png)
                Image.Type.PINTAG -> global(DataHub.DirectoryName.ACCOUNT, "pintag.png").let { file ->
                    if (!file.exists()) context.assets.open("shared/pintag.png").use { input -> file.outputStream().use { input.copyTo(it) } }
                    // The asset is copied only the first time; later calls reuse the file, emit
                    // its path and write no cache row.
                    observer.onNext(Frontend.ImageResource(uri = file.path, format = Image.Format.PNG))
                    observer.onComplete()
                }

                // Quick search images arrive with the Guide's image bundle only
                else -> observer.onComplete()
            }
        } catch (e: Exception) {
            // Any exception before an asynchronous hand-off ends here.
            Timber.w(e, "Failed to download %s image (%s)", type, key)
            // RxJava's `tryOnError` emits only while the emitter is live, so a disposed subscriber
            // does not send the error to the global handler.
            observer.tryOnError(e)
        }
    }

    /**
     * Path (without extension) of an image file in the Guide's CUSTOMS cache directory.
     */
    private fun customs(fileName: String) =
            File(CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.CUSTOMS], fileName)

    /**
     * Passing no guide ID selects the cache directories not tied to a Guide.
     */
    private fun global(directory: DataHub.DirectoryName, fileName: String) =
            File(CacheUtils.getCacheDirectories(null, context)[directory], fileName)

    /**
     * Asks the backend for the URL of an image. A missing image comes back as null (or "false").
     */
    private fun imageUri(function: UnifiedBackendRequest.BackendFunction<*>, name: Builder.Function): String? {
        // Non-success status, null body or no result for `name` each make the answer null.
        val result = Builder().add(function).execute(context)?.takeIf { it.isSuccessful }?.body()?.get(name)?.firstOrNull()
        // Each result kind keeps its image differently. A generic result counts only when it is a
        // JSON object whose "image" is a primitive.
        return when (result) {
            is UnifiedBackendRequest.CustomerImageFunction.Result -> result.image
            is UnifiedBackendRequest.MultiDestinationImageFunction.Result -> result.image?.value
            is UnifiedBackendRequest.GenericBackendFunctionResult -> result.result?.takeIf { it.isJsonObject }
                    ?.asJsonObject?.get("image")?.takeIf { it.isJsonPrimitive }?.asString
            else -> null
        }
    }

    /**
     * Downloads the image at [uri] into [target] (plus the extension of its format), or records that
     * there is no image.
     */
    private fun fetch(uri: String?, target: File, downloader: CachingDownloader) {
        // Null, blank or the literal "false" mean no image. A protocol-relative URI starting with
        // "//" gets "https:" in front.
        val url = uri?.takeUnless { it.isBlank() || it == "false" }
                ?.let { if (it.startsWith("//")) "https:$it" else it }
        if (url == null) {
            downloader.onEmpty()
        } else {
            // The target's absolute path is attached to the request as its String tag. `enqueue`
            // runs the call asynchronously, so `download` returns before the image arrives.
            CacheUtils.getHttpClient(context)
                    .newCall(Request.Builder().url(url).tag(String::class.java, target.absolutePath).build())
                    .enqueue(downloader)
        }
    }

    /**
     * Stores downloaded images in the cache database and emits each to [observer].
     */
    abstract class CachingDownloader(
            database: () -> SQLiteDatabase,
            type: Image.Type,
            guideID: Long,
            protected val observer: ObservableEmitter<Frontend.ImageResource>
    ) : ImageDownloadCallback(database, type, guideID) {

        /**
         * The where clause (and its arguments) finding the stored image row.
         */
        open fun imageSelector(origin: String?, path: String): Pair<String, Array<String?>> =
                "path = @path" to arrayOf(path)

        /**
         * Records an image file in the cache and reads it back.
         */
        fun store(origin: String?, path: String, format: Image.Format): Frontend.ImageResource? {
            // The row is written first and then read back, so the emitted resource holds the
            // stored values, including `updated`.
            upsertImage(path, origin, format)
            // Subclasses may override the selector to match by origin; the base class matches by
            // path only.
            val (selection, arguments) = imageSelector(origin, path)
            // Null arguments are dropped before the query, and the newest row by `updated` wins.
            return Databases(database).query(Tables.Images.tableName, arrayOf("path", "origin", "format", "updated"),
                    selection, arguments.filterNotNull().toTypedArray(), orderBy = "updated DESC", limit = 1, move = true).use {
                // With no matching row the result is null and the callers emit nothing.
                Cursors(it).takeIf { _ -> !it.isAfterLast }?.run {
                    // An `updated` value that `Instants` cannot parse becomes null instead of
                    // failing the store.
                    Frontend.ImageResource(tryString("origin"), tryString("path"),
                            tryString("updated")?.let { time -> runCatching { Instants.parse(time) }.getOrNull() }, Image.Format.get(tryString("format")))
                }
            }
        }

        override fun onSuccess(call: Call, response: Response, path: String) {
            // The origin stored is the URL of the request that produced the response, and the
            // format comes from the Content-Type header.
            store(response.request.url.toString(), path, Image.Format.get(response.headers["content-type"]))
                    ?.let(observer::onNext)
            // The observer completes even if the read-back found no row.
            observer.onComplete()
        }

        override fun onEmpty() {
            // The base class handles the empty case before the observer completes.
            super.onEmpty()
            observer.onComplete()
        }

        override fun onFailure() {
            // This overload has no cause, so a generic IOException naming the type is emitted.
            observer.tryOnError(IOException("Failed to download $type image"))
        }

        override fun onFailure(call: Call, e: HttpException) {
            // A 404 becomes an empty result that completes normally. Every other HTTP error fails
            // the observer.
            super.onFailure(call, e)
            // The backend has no such image
            if (e.code() == 404) onEmpty() else observer.tryOnError(e)
        }

        override fun onFailure(call: Call, e: IOException) {
            super.onFailure(call, e)
            observer.tryOnError(e)
        }
    }

    /**
     * Downloads the image bundle (LoadImageBundle, a ZIP) of a Guide and stores its images, named
     * by kind: `buildings/<guide>.<0 square, 1 landscape, 2 portrait>`, `categories/<handle without
     * '#'>`, `rooms/<room>`, `rooms/<room>-panorama`, `tours/<route>`, `tags/<tag>`,
     * `quicksearch/<image>` (each with its image extension). While it runs,
     * [ImageProvider.guideBundleSemaphore] holds back those who need these images.
     */
    class GuideBundle(
            private val context: Context,
            private val databaseProvider: () -> SQLiteDatabase,
            private val guideID: Int
    ) : ObservableOnSubscribe<Frontend.ImageResource> {

        override fun subscribe(emitter: ObservableEmitter<Frontend.ImageResource>) {
            // `blockGuideBundle` returns the handle that is completed in `finally`, so it is
            // released on success, on error and on the early return below.
            val semaphore = ImageProvider.blockGuideBundle()
            try {
                val response = Builder().add(UnifiedBackendRequest.GuideImageBundleFunction(guideID)).executeRaw(context)
                val body = response.body()
                // A failed status or missing body ends the bundle with an error. Nothing from it
                // is stored.
                if (!response.isSuccessful || body == null) {
                    emitter.tryOnError(IOException("Image bundle of Guide $guideID not available (HTTP ${response.code()})"))
                    return
                }
                // A missing CUSTOMS directory throws here, and the catch turns that into an error
                // on the emitter.
                val directory = CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.CUSTOMS]!!
                // Closing the ZIP stream also closes the response body stream.
                ZipInputStream(body.byteStream()).use { zip ->
                    generateSequence(GuideBundleEntryFunction(zip)).filterNot { it.isDirectory }.forEach { entry ->
                        val name = entry.name.substringAfterLast('/').substringBeforeLast('.')
                        // `name` drops both the folder and the last extension, so
                        // "buildings/12.1.png" gives "12.1". `cacher` reads the part after its
                        // last '.' as the index; 1 means landscape, and any index past 2 yields
                        // null and a warning.
                        val extension = entry.name.substringAfterLast('.', "")
                        // The extension is upper-cased before "JPEG" becomes "JPG", so both "jpeg"
                        // and "JPEG" map to the JPG format.
                        val format = Image.Format.get(extension.uppercase(Locale.ENGLISH).replace("JPEG", "JPG"))
                        cacher(entry.name.substringBeforeLast('/', ""), name, extension, emitter)?.let { (cacher, fileName) ->
                            val file = File(directory, "$fileName.${format.name.lowercase(Locale.ENGLISH)}")
                            // This copies only the current entry, so it must finish before the
                            // sequence reads the next one. Entries without a cacher are skipped
                            // and never written.
                            file.outputStream().use { zip.copyTo(it) }
                            cacher.store("bundle://$guideID/${entry.name}", file.path, format)?.let(emitter::onNext)
                        } ?: Timber.w("Unknown entry '%s' in image bundle of Guide %d", entry.name, guideID)
                    }
                }
                // Completion comes only after every entry has been handled. One bad entry, such as
                // a non-numeric room name, aborts the whole bundle through the catch.
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.tryOnError(e)
            } finally {
                // This releases the images held back for the Guide.
                semaphore.onComplete()
            }
        }

        /**
         * What stores a bundle entry, and the name of its file.
         */
        private fun cacher(folder: String, name: String, extension: String, emitter: ObservableEmitter<Frontend.ImageResource>):
                Pair<CachingDownloader, String>? = when (folder) {
            "buildings" -> listOf(Image.Type.GUIDE_SQUARE, Image.Type.GUIDE_LANDSCAPE, Image.Type.GUIDE_PORTRAIT)
                    .getOrNull(name.substringAfterLast('.').toInt())?.let { type ->
                        GuideImageDownloader(emitter, databaseProvider, type, guideID.toLong()) to CacheUtils.getLogoFileName(guideID.toLong(), type.ordinal)
                    }
            "categories" -> categoryHandle(name).let { handle ->
                CategoryImageDownloaderFactory(guideID, Category(handle, emitter), databaseProvider, Image.Type.CATEGORY)() to CategoryFileNameMapper(handle)
            }
            "rooms" -> name.substringBefore('-').toLong().let { roomID ->
                if (name.endsWith("-panorama"))
                    // "5-panorama" gives room 5 as PANORAMA and "5" gives room 5 as ROOM. Bundles
                    // carry no panorama thumbs.
                    RoomImageDownloaderFactory(guideID, Room(roomID, emitter), databaseProvider, Image.Type.PANORAMA)() to CacheUtils.getPanoramaImageFileName(roomID)
                else RoomImageDownloaderFactory(guideID, Room(roomID, emitter), databaseProvider, Image.Type.ROOM)() to CacheUtils.getRoomImageFileName(roomID)
            }
            "tours" -> name.toInt().let { routeID ->
                MultiDestinationImageDownloaderFactory(guideID, MultiDestination(routeID, emitter), databaseProvider, Image.Type.MULTI_ROUTE)() to
                        CacheUtils.getMultiDestinationRouteImageFileName(routeID)
            }
            "tags" -> Room4TagImageDownloaderFactory(guideID, Room4Tag(name, emitter), databaseProvider, Image.Type.TAG)() to
                    CacheUtils.getCustomerImageFileName(name)
            "quicksearch" -> QuickSearchImageDownloader(emitter, quickSearchID(name, extension), QuickSearchDownloadDatabase(QuickSearch(databaseProvider)),
                    Image.Type.QUICK_SEARCH, guideID.toLong()) to CacheUtils.getQuickSearchImageFileName(name)
            else -> null
        }

        /**
         * The handle of the category the bundle names without its '#'.
         */
        private fun categoryHandle(name: String): String =
                Databases(databaseProvider()).singleStringValue(Tables.Category.tableName, "category_handle",
                        "category_handle = @name OR category_handle = '#' || @name", arrayOf(name)) ?: name

        /**
         * This matches the Guide, the image name and either the same extension or a null one. It
         * yields null when no quick search row fits.
         */
        private fun quickSearchID(image: String, extension: String): Int? =
                Databases(databaseProvider()).singleIntValue(Tables.Guide.QuickSearch.tableName, "id",
                        "building_id = @gid AND image = @image AND (extension = @ext OR extension IS NULL)",
                        arrayOf(guideID.toString(), image, extension))
    }
}
