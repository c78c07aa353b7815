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
 * Caching downloader for multi-destination route images, mapped by the route ID.
 *
 * @param database Database function to be persisted to.
 * @param imageType Image type to be downloaded and persisted.
 * @param destination Multi-destination route to download the image for.
 * @param guideId Guide ID stored in the mapping table.
 * @param guideID Guide ID handed to the caching downloader.
 * @param emitter Emitting handler function that consumes the cached images.
 */
class MultiDestinationImageDownloader(database: () -> SQLiteDatabase,
                                      imageType: Image.Type,
                                      private val destination: ImageBackendProvider.MultiDestination,
                                      private val guideId: Int,
                                      guideID: Long,
                                      emitter: ObservableEmitter<Frontend.ImageResource>) :
        ImageBackendProvider.CachingDownloader(database, imageType, guideID, emitter) {

    /**
     * The lookup uses the route ID alone, converted to a string argument. The image type and the
     * guideID argument are not part of the key.
     */
    override fun retrieveCachedImageId(guideID: Long): Int? =
        Databases(database).singleIntValue(
                Tables.MultiRoute.Image.tableName,
                "image_id",
                "route_id = @rid",
                destination.routeID.toString()
        )

    /**
     * The table is created before writing. A row clashing on a unique key is replaced. Any result
     * other than -1 counts as success.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.MultiRoute.Image.create(database)

        return database.insertWithOnConflict(
                Tables.MultiRoute.Image.tableName,
                null,
                ContentValues().apply {
                    // This is the Int guideId from the constructor, separate from the Long guideID
                    // given to the base class.
                    put("guide_id", guideId)
                    put("image_id", imageID)
                    put("route_id", destination.routeID)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
