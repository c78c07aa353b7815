/*
 * Narrows the inherited image-cache lookup to the square, portrait and landscape images of one
 * guide. It does this by joining the guide-image table and filtering on the guide ID.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

class GuideImageCacheProvider(
        database: () -> SQLiteDatabase,
        type: Image.Type,
        private val guideID: Int
) : ImageCacheProvider(database, type,
        listOf(Image.Type.GUIDE_SQUARE, Image.Type.GUIDE_PORTRAIT, Image.Type.GUIDE_LANDSCAPE),
        listOf(Tables.Guide.Image)
) {

    /**
     * The getter avoids reading joinClause before it is initialised further down.
     */
    override val join: String get() = joinClause

    override val where = super.where + " AND ghi.guide_id = @gid"
    override val selectionArguments = super.selectionArguments.apply {
        add(guideID.toString())
    }

    override val timestampColumn = "ghi.updated"

    private val joinClause = "INNER JOIN ${Tables.Guide.Image.tableName} AS ghi ON (ghi.image_id = i.id)"
}
