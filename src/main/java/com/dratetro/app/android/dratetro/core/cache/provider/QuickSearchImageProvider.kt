/*
 * Narrows the cached image lookup to one quick-search entry, identified by its building ID, its
 * file name and an optional extension, through the quick-search mapping tables.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

/**
 * Implements [ImageCacheProvider].
 *
 * DB-interactions for cached quickSearch images.
 */
class QuickSearchImageProvider(
        database: () -> SQLiteDatabase,
        type: Image.Type,
        private val guideID: Int,
        private val fileName: String,
        private val fileExtension: String?
) : ImageCacheProvider(
        database,
        type,
        listOf(Image.Type.QUICK_SEARCH),
        requiredTables = listOf(Tables.Guide.QuickSearch.Image)
) {
    override val join = """
            INNER JOIN ${Tables.Guide.QuickSearch.Image.tableName} AS qsi ON (qsi.image_id = i.id)
            INNER JOIN ${Tables.Guide.QuickSearch.tableName} AS qs ON (qs.id = qsi.quicksearch_id)
        """
    /**
     * A null extension switches to IS NULL, because = NULL never matches in SQL, and no argument
     * is added for it below.
     */
    override val where = """
            ${super.where}
            AND qs.building_id = @gid
            AND qs.image = @file 
            AND qs.extension ${if (fileExtension != null) "= @ext" else "IS NULL"}
        """

    override val selectionArguments = super.selectionArguments.apply {
        add(guideID.toString())
        add(fileName)
        fileExtension?.let {
            add(it)
        }
    }
    /**
     * The timestamp comes from the mapping row, not from the image row.
     */
    override val timestampColumn = "qsi.updated"
}
