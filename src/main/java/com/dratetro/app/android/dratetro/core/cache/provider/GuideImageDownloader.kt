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
 * Caching downloader for guide level images, mapped by the guide ID.
 *
 * @param emitter Emitter subscribed to the RxJava request. Messages are pushed to this emitter.
 * @param database function that retrieves a database.
 * @param type Image type.
 * @param guideID ID to record in database.
 */
class GuideImageDownloader(emitter: ObservableEmitter<Frontend.ImageResource>,
                           database: () -> SQLiteDatabase,
                           type: Image.Type,
                           guideID: Long) :
        ImageBackendProvider.CachingDownloader(database, type, guideID, emitter) {

    /**
     * Unlike the other downloaders, this lookup is keyed by the guideID argument itself, passed as
     * its decimal string, and by the image type (a Guide has a square, a landscape and a portrait
     * image).
     */
    override fun retrieveCachedImageId(guideID: Long): Int? = Databases(database).singleIntValue(
            Tables.Guide.Image.tableName,
            "image_id",
            "guide_id = @gid AND image_id IN (SELECT id FROM ${Tables.Images.tableName} WHERE type = @type)",
            arrayOf(guideID.toString(), type.name))

    /**
     * The table is created before writing. Guide ID is the only key stored, so with
     * CONFLICT_REPLACE a new image for the same guide replaces a clashing row. A -1 result means
     * the insert failed.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.Guide.Image.create(database)

        return database.insertWithOnConflict(
                Tables.Guide.Image.tableName,
                null,
                ContentValues().apply {
                    put("guide_id", guideID)
                    put("image_id", imageID)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
