/*
 * Restricts the base image query to images linked to one tag, joining the tag-image table as thi
 * and reading timestamps from its updated column instead of from the image row.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

class TagImageCacheProvider(
    database: () -> SQLiteDatabase,
    type: Image.Type,
    private val tagID: String
    ) : ImageCacheProvider(
        database,
        type,
        validTypes = listOf(Image.Type.TAG),
        requiredTables = listOf(Tables.Tag.Image)) {

    override val timestampColumn = "thi.updated"

    private val joinClause = "INNER JOIN ${Tables.Tag.Image.tableName} AS thi ON (thi.image_id = i.id)"
    private val whereClause = super.where + " AND " + "thi.tag_id = @tid"

    /**
     * Appends tagID after the base arguments, the same position the tag_id condition takes after
     * the base filter.
     */
    private val selectionArgs = super.selectionArguments.apply {
        add(tagID)
    }

    override val join = joinClause
    override val selectionArguments = selectionArgs
    override val where = whereClause
}
