/*
 * Narrows the cached image lookup to a room, a panorama or a panorama thumbnail image of the room
 * that a given tag belongs to.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

/**
 * Implements [ImageCacheProvider].
 *
 * DB-interactions for cached room images.
 */
class RoomImageProvider(
        database: () -> SQLiteDatabase,
        type: Image.Type,
        private val tagID: String
) : ImageCacheProvider(
        database,
        type,
        listOf(Image.Type.ROOM, Image.Type.PANORAMA, Image.Type.PANORAMA_THUMB),
        requiredTables = listOf(Tables.Room.Image)
) {
    /**
     * Goes from an image to its room mapping, then to that room's tags, so a tag ID can select the
     * room's images.
     */
    override val join = """
            INNER JOIN ${Tables.Room.Image.tableName} AS rhi ON (rhi.image_id = i.id)
            INNER JOIN ${Tables.Room.Tag.tableName} AS rht ON (rht.room_id = rhi.room_id)
        """.trimIndent()
    override val where = "${super.where} AND rht.tag_id = @tid"
    override val selectionArguments = super.selectionArguments.apply {
        add(tagID)
    }
    override val timestampColumn = "rhi.updated"
}
