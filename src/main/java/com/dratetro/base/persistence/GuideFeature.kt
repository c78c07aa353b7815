/*
 * Keeps per-guide options as name/value rows in one shared table; RefreshInterval is the option
 * defined here. Its companion reads one guide's value, reads many guides by id, and writes by
 * running an UPDATE, re-reading, then inserting when the row lacks the new value. With no cache
 * database, reads give null or an empty list and writes give false.
 */
package com.dratetro.base.persistence

sealed class GuideFeature(val name: String) : Table(TABLE_NAME) {

    companion object {
        const val TABLE_NAME = "building_has_features"
        const val GUIDE_ID = "building_id"
        const val NAME = "option_name"
        const val VALUE = "option_value"
    }

    data class RefreshInterval(val guideID: Int, val duration: Int?) : GuideFeature("guide_refresh_interval") {
        companion object : Table(TABLE_NAME), CacheFactory<Int, RefreshInterval> {
            const val OPTION_NAME = "guide_refresh_interval"

            override fun fromCache(parameter: Int): RefreshInterval? =
                Cache.instance?.database?.query("SELECT * FROM $tableName WHERE option_name = @name AND building_id = @gid", listOf(OPTION_NAME, parameter.toString()))?.use { c ->
                    if (c.moveToNext()) {
                        RefreshInterval(parameter, c.getInt(VALUE))
                    } else {
                        null
                    }
                }

            override fun allFromCache(parameter: List<Int>?): List<RefreshInterval> {
                // A null or empty list adds no id filter, so every guide's row is returned; for
                // example [3, 7] gives "AND building_id IN (3, 7)".
                val filterParam = if (parameter.isNullOrEmpty()) "" else "AND $GUIDE_ID IN ${parameter.joinToString(prefix = "(", postfix = ")")}"
                val query = "SELECT * FROM $tableName WHERE $NAME = @name $filterParam;"

                return Cache.instance?.database?.query(query, listOf(OPTION_NAME))
                        ?.map { cursor -> RefreshInterval(cursor.getInt(GUIDE_ID)!!, cursor.getInt(VALUE)) }
                        ?: emptyList()
            }

            // Updates the stored value; inserts a new row if the update did not leave the expected value.
            override fun toCache(value: RefreshInterval): Boolean {
                val query = "UPDATE $tableName SET $VALUE = ${value.duration} WHERE $NAME = '${value.name}' AND $GUIDE_ID = ${value.guideID};"

                // An exception counts as false, as does a missing cache.
                val result = runCatching { Cache.instance?.database?.state(query) != null }.getOrDefault(false)

                // The whole data class is compared, so a missing row (null) or a different
                // duration leads to the insert.
                return if (fromCache(value.guideID) == value) {
                    result
                } else {
                    val insertQuery = "INSERT INTO $tableName (id, $GUIDE_ID, $NAME, $VALUE) VALUES (NULL, ${value.guideID}, '${value.name}', ${value.duration ?: "NULL"});"

                    runCatching { Cache.instance?.database?.state(insertQuery) != null }.getOrDefault(false)
                }
            }

            fun update(guideID: Int, refreshInterval: Int): Boolean = toCache(RefreshInterval(guideID, refreshInterval))
        }
    }
}
