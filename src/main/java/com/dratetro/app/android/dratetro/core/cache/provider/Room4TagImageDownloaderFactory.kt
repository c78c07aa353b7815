/*
 * Builds caching downloaders that link a downloaded image to one tag of a guide. Each invocation
 * creates a new downloader with this factory's guide ID, type and the tag's observer. The
 * overrides write the tag-to-image mapping row and read back the image ID cached for the tag.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import android.content.ContentValues
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Instant

/**
 * Implements [ImageBackendProvider.CachingDownloader].
 *
 * DB-interactions for backend download of tag images.
 */
internal class Room4TagImageDownloaderFactory(
        private val guideID: Int,
        private val tag: ImageBackendProvider.Room4Tag,
        private val database: () -> SQLiteDatabase,
        private val type: Image.Type
) : () -> ImageBackendProvider.CachingDownloader {
    override fun invoke(): ImageBackendProvider.CachingDownloader = object : ImageBackendProvider.CachingDownloader(
            database = database,
            type = type,
            guideID = guideID.toLong(),
            observer = tag.observer
    ) {
        // Creates the tag-image table if needed, then writes the mapping. CONFLICT_REPLACE
        // replaces a conflicting row instead of failing, and insertWithOnConflict returns -1 on
        // failure, so the result is true only when a row ID came back.
        override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
            Tables.Tag.Image.create(database)
            val map = ContentValues().apply {
                // Uses the factory's Int guide ID, the same value that was passed to the
                // superclass as a Long.
                put("guide_id", this@Room4TagImageDownloaderFactory.guideID)
                put("image_id", imageID)
                put("tag_id", tag.tagID)
                put("updated", Instants.encode(now))
            }
            return database.insertWithOnConflict(
                    Tables.Tag.Image.tableName,
                    null,
                    map,
                    SQLiteDatabase.CONFLICT_REPLACE
            ) > -1
        }

        // Matches on tag_id alone. The guideID argument is not used, and unlike the room lookup
        // there is no filter on image type.
        override fun retrieveCachedImageId(guideID: Long): Int? = Databases(database)
                .singleIntValue(
                        Tables.Tag.Image.tableName,
                        "image_id",
                        "tag_id = @tid",
                        tag.tagID
                )
    }
}
