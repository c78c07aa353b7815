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
 * Caching downloader for asset images, mapped to the asset by its alias.
 *
 * @param emitter Emitter subscribed to the RxJava request. Messages are pushed to this emitter.
 * @param asset Asset to read data from.
 * @param database function that retrieves a database.
 * @param type Image type.
 * @param guideID Guide ID handed to the caching downloader.
 */
class AssetImageDownloader internal constructor(emitter: ObservableEmitter<Frontend.ImageResource>,
                           private val asset: ImageBackendProvider.Asset,
                           database: AssetDatabaseFunction,
                           type: Image.Type,
                           guideID: Long) : ImageBackendProvider.CachingDownloader(database, type, guideID, emitter) {
    /**
     * The lookup is keyed only by the asset alias, and the guideID argument is ignored here. A
     * null result means no image is mapped to this alias yet.
     */
    override fun retrieveCachedImageId(guideID: Long): Int? = Databases(database).singleIntValue(
            Tables.Asset.Image.tableName,
            "image_id",
            "asset_alias = @rid",
            asset.asset.assetAlias)

    /**
     * The table is created before writing, so the first insert on a fresh database has somewhere
     * to go. insertWithOnConflict returns -1 on failure, so any row ID counts as success.
     * CONFLICT_REPLACE overwrites a row that clashes on a unique key instead of rejecting the new
     * one.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.Asset.Image.create(database)

        return database.insertWithOnConflict(
                Tables.Asset.Image.tableName,
                null,
                ContentValues().apply {
                    put("image_id", imageID)
                    put("asset_alias", asset.asset.assetAlias)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
