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
 * Caching downloader for quick-search images, mapped by the quick-search ID.
 *
 * @param emitter Emitter subscribed to the RxJava request. Messages are pushed to this emitter.
 * @param quickSearchID ID of the quick-search, or null.
 * @param database function that retrieves a database.
 * @param type Image type.
 * @param guideID Guide ID handed to the caching downloader.
 */
class QuickSearchImageDownloader(emitter: ObservableEmitter<Frontend.ImageResource>,
                                 private val quickSearchID: Int?,
                                 database: () -> SQLiteDatabase,
                                 type: Image.Type,
                                 guideID: Long) :
        ImageBackendProvider.CachingDownloader(database, type, guideID, emitter) {

    override fun retrieveCachedImageId(guideID: Long): Int? = Databases(database).singleIntValue(
            Tables.Guide.QuickSearch.Image.tableName,
            "image_id",
            "quicksearch_id " +
            "${quickSearchID?.let { "= @qsid" } ?: "IS NULL"}",
            quickSearchID?.toString())

    /**
     * The table is created before writing. A row clashing on a unique key is replaced, and a -1
     * result means the insert failed.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.Guide.QuickSearch.Image.create(database)

        return database.insertWithOnConflict(
                Tables.Guide.QuickSearch.Image.tableName,
                null,
                ContentValues().apply {
                    put("image_id", imageID)
                    // A null quickSearchID is stored as SQL NULL, which is the value the IS NULL
                    // lookup above finds.
                    put("quicksearch_id", quickSearchID)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
