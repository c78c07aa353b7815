package com.dratetro.app.android.dratetro.core.cache.provider

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.base.data.Image

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

import org.threeten.bp.Instant

/**
 * Persistence and caching downloader for category images, mapped by the category key.
 *
 * @param database Database function to be persisted to.
 * @param imageType Image type to be downloaded and persisted.
 * @param category Category to download the image for.
 * @param guideId Guide ID stored in the mapping table.
 * @param guideID Guide ID handed to the caching downloader.
 * @param emitter Emitting handler function that consumes the cached images.
 */
class CategoryImageDownloader(database: () -> SQLiteDatabase,
                              imageType: Image.Type,
                              private val category: ImageBackendProvider.Category,
                              private val guideId: Int,
                              guideID: Long,
                              emitter: ObservableEmitter<Frontend.ImageResource>) :
        ImageBackendProvider.CachingDownloader(database, imageType, guideID, emitter) {

    /**
     * The lookup uses the category key alone. The image type and the guideID argument play no part
     * in finding the cached image.
     */
    override fun retrieveCachedImageId(guideID: Long): Int? =
        Databases(database).singleIntValue(
                Tables.Category.Image.tableName,
                "image_id",
                "category_key = @cid",
                category.categoryKey
        )

    /**
     * The table is created before writing so the insert has a target. With CONFLICT_REPLACE, a row
     * clashing on a unique key is replaced. Any result other than -1 counts as success.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.Category.Image.create(database)

        return database.insertWithOnConflict(
                Tables.Category.Image.tableName,
                null,
                ContentValues().apply {
                    // This value is the Int guideId from the constructor, not the Long handed to
                    // the base class.
                    put("guide_id", guideId)
                    put("image_id", imageID)
                    put("category_key", category.categoryKey)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
