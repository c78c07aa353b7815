package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.base.data.Image

import net.sqlcipher.database.SQLiteDatabase

/**
 * Creates a category image downloader that pushes to the category's observer.
 *
 * @param guideId Guide ID the images belong to.
 * @param category Category to be downloaded and handled.
 * @param database Supplier of the database to be persisted to.
 * @param imageType Image type.
 */
internal class CategoryImageDownloaderFactory(private val guideId: Int,
                                             private val category: ImageBackendProvider.Category,
                                             private val database: () -> SQLiteDatabase,
                                             private val imageType: Image.Type) :
        () -> CategoryImageDownloader {
    /**
     * Each call builds a new downloader. guideId is passed as an Int for the mapping row and as a
     * Long for the base class. Results go to the category's observer.
     */
    override fun invoke(): CategoryImageDownloader = CategoryImageDownloader(
            database,
            imageType,
            category,
            guideId,
            guideId.toLong(),
            category.observer
    )
}
