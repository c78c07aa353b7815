/*
 * Restricts the base image query to images of one guide's route, joining the multi-route image
 * table under the alias thi and taking timestamps from its updated column.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

class TourImageProvider(
    database: () -> SQLiteDatabase,
    type: Image.Type,
    private val guideID: Int,
    private val routeID: Int
    ) : ImageCacheProvider(
        database,
        type,
        validTypes = listOf(Image.Type.MULTI_ROUTE),
        requiredTables = listOf(Tables.MultiRoute.Image)) {

    override val timestampColumn = "thi.updated"

    private val joinClause = "INNER JOIN ${Tables.MultiRoute.Image.tableName} AS thi ON (thi.image_id = i.id)"
    private val whereClause = super.where + " AND " + "thi.guide_id = @gid AND thi.route_id = @rid"

    private val selectionArgs = super.selectionArguments.apply {
        add(guideID.toString())
        add(routeID.toString())
    }

    override val join = joinClause
    override val selectionArguments = selectionArgs
    override val where = whereClause
}
