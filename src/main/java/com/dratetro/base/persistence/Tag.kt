/*
 * Models one row of the tag table and fetches a row by its id through the cache's database. The
 * companion object provides the table name and the column constants that both the query and the
 * row mapping use.
 */
package com.dratetro.base.persistence

data class Tag(val guideID: Int, val tagID: String, val parentID: String, val groupID: Int, val nodeID: Int) {
    companion object : Table("tag"), CacheReadable<String, Tag> {
        const val GUIDE_ID = "building_id"
        const val TAG_ID = "id"
        const val PARENT = "parent_id"
        const val GROUP = "group_id"
        const val NODE = "node_id"

        override fun allFromCache(parameter: List<String>?): List<Tag> {
            TODO("Not yet implemented")
        }

        override fun fromCache(parameter: String): Tag? {
            val command = "SELECT * FROM $tableName WHERE $TAG_ID = @tid"

            // Returns null when the cache instance or its database is absent, or when no row
            // matches. Only the first matching row is read.
            return Cache.getInstance()?.database?.query(command, listOf(parameter))?.use { cursor ->
                return (if (cursor.moveToNext()) cursor else null)?.let {
                    // If any column is null, its !! throws. runCatching turns that into a null
                    // result, so no exception escapes.
                    runCatching {
                        Tag(
                            cursor.getInt(GUIDE_ID)!!,
                            cursor.getString(TAG_ID)!!,
                            cursor.getString(PARENT)!!,
                            cursor.getInt(GROUP)!!,
                            cursor.getInt(NODE)!!
                        )
                    }.getOrNull()
                }
            }
        }
    }
}
