/*
 * Builds caching downloaders that link a downloaded image to one room of a guide. Each invocation
 * creates a new downloader with this factory's guide ID, type and the room's observer. The
 * overrides write the room-to-image mapping row and read back the cached image ID for the room and
 * image type.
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
 * DB-interactions for backend download of room images.
 */
internal class RoomImageDownloaderFactory(
        private val guideID: Int,
        private val room: ImageBackendProvider.Room,
        private val database: () -> SQLiteDatabase,
        private val type: Image.Type
) : () -> ImageBackendProvider.CachingDownloader {
    override fun invoke(): ImageBackendProvider.CachingDownloader = object : ImageBackendProvider.CachingDownloader(
            database = database,
            type = type,
            guideID = guideID.toLong(),
            observer = room.observer
    ) {
        // Creates the room-image table if needed before inserting, then writes the mapping.
        // CONFLICT_REPLACE replaces a conflicting row, and a return value of -1 from
        // insertWithOnConflict means the insert failed, so the result is false in that case.
        override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
            Tables.Room.Image.create(database)
            val map = ContentValues().apply {
                // Uses the factory's Int guide ID, which is the same value as the Long given to
                // the superclass.
                put("guide_id", this@RoomImageDownloaderFactory.guideID)
                put("image_id", imageID)
                put("room_id", room.roomID)
                // Stamps the mapping row with the given instant, which RoomImageProvider later
                // reads as rhi.updated.
                put("updated", Instants.encode(now))
            }
            return database.insertWithOnConflict(
                    Tables.Room.Image.tableName,
                    null,
                    map,
                    SQLiteDatabase.CONFLICT_REPLACE
            ) > -1
        }

        // Looks up by room ID and image type (a room has an image and a panorama).
        override fun retrieveCachedImageId(guideID: Long): Int? = Databases(database)
                .singleIntValue(
                        Tables.Room.Image.tableName,
                        "image_id",
                        "room_id = @rid AND image_id IN (SELECT id FROM ${Tables.Images.tableName} WHERE type = @type)",
                        arrayOf(room.roomID.toString(), type.name)
                )
    }
}
