package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.base.data.Image

import net.sqlcipher.database.SQLiteDatabase

/**
 * Creates a campaign image downloader that pushes to the campaign's observer.
 *
 * @param guideId Guide ID the images belong to.
 * @param campaign Campaign basic info.
 * @param database Database persistent store.
 * @param imageType Image type.
 */
internal class CampaignImageDownloaderFactory(private val guideId: Int,
                                             private val campaign: ImageBackendProvider.Campaign,
                                             private val database: () -> SQLiteDatabase,
                                             private val imageType: Image.Type) :
        () -> CampaignImageDownloader {
    /**
     * Each call builds a new downloader. The same guideId goes in twice: as an Int for the mapping
     * row and widened to Long for the base class. Results are pushed to the campaign's own
     * observer.
     */
    override fun invoke(): CampaignImageDownloader = CampaignImageDownloader(
            database,
            imageType,
            campaign,
            guideId,
            guideId.toLong(),
            campaign.observer
    )
}
