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
 * Caching downloader for campaign images, mapped to the campaign and the image type.
 *
 * @param database Database function to be persisted to.
 * @param imageType Image type to be downloaded and persisted.
 * @param campaign Campaign to download the image for.
 * @param guideId Guide ID stored in the mapping table.
 * @param guideID Guide ID handed to the caching downloader.
 * @param emitter Emitter subscribed to the RxJava request. Messages are pushed to this emitter.
 */
class CampaignImageDownloader(database: () -> SQLiteDatabase,
                              private val imageType: Image.Type,
                              private val campaign: ImageBackendProvider.Campaign,
                              private val guideId: Int,
                              guideID: Long,
                              emitter: ObservableEmitter<Frontend.ImageResource>) :
    ImageBackendProvider.CachingDownloader(database, imageType, guideID, emitter) {

    override fun imageSelector(origin: String?, path: String): Pair<String, Array<String?>> {
        val selection =
            "type = @type AND origin " +
            "${origin?.let { "= @origin" } ?: "IS NULL"}"

        return selection to arrayOf(imageType.name, origin)
    }

    /**
     * The lookup uses the campaign ID and the image type (a campaign has an image and a
     * panorama); the guideID argument does not narrow it.
     */
    override fun retrieveCachedImageId(guideID: Long): Int? =
        Databases(database).singleIntValue(
                Tables.Campaign.Image.tableName,
                "image_id",
                "campaign_id = @cid AND image_type = @type",
                arrayOf(campaign.campaignID.toString(), imageType.name)
        )

    /**
     * guide_id is written from the Int guideId, while the base class receives the separate Long
     * guideID. An insert returning -1 is reported as false.
     */
    override fun updateMappingTable(imageID: Long, now: Instant): Boolean {
        // Creating the table used for keeping up with the data.
        Tables.Campaign.Image.create(database)

        return database.insertWithOnConflict(
                Tables.Campaign.Image.tableName,
                null,
                ContentValues().apply {
                    put("guide_id", guideId)
                    put("image_id", imageID)
                    put("campaign_id", campaign.campaignID)
                    // The enum name is stored as text. Renaming an Image.Type constant would stop
                    // existing rows from matching.
                    put("image_type", imageType.name)
                    put("updated", Instants.encode(now))
                },
                SQLiteDatabase.CONFLICT_REPLACE
        ) > -1
    }
}
