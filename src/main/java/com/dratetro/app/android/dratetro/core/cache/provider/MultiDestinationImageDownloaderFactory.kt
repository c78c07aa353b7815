package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.base.data.Image

import net.sqlcipher.database.SQLiteDatabase

/**
 * Creates a multi-destination image downloader that pushes to the destination's observer.
 *
 * @param guideId Guide ID the images belong to.
 * @param destination Multi-destination route the images belong to.
 * @param database Database persistent store.
 * @param imageType Image type.
 */
internal class MultiDestinationImageDownloaderFactory(private val guideId: Int,
                                                     private val destination: ImageBackendProvider.MultiDestination,
                                                     private val database: () -> SQLiteDatabase,
                                                     private val imageType: Image.Type) :
        () -> MultiDestinationImageDownloader {
    /**
     * Each call builds a new downloader. The same guideId is passed as an Int for the mapping row
     * and widened to Long for the base class. Images go to the destination's observer.
     */
    override fun invoke(): MultiDestinationImageDownloader = MultiDestinationImageDownloader(
            database,
            imageType,
            destination,
            guideId,
            guideId.toLong(),
            destination.observer
    )
}
