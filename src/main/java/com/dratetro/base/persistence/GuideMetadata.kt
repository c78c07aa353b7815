/*
 * Stores per-guide timestamps as text in a cache table keyed by guide ID, one row per ID. The
 * companion object defines the table and acts as the factory. Reads decode the columns back into
 * Instant values. Writes either replace the whole row or set only some columns. Every write first
 * runs the create statement, so the table is made on first use. Instances also carry a lazily
 * fetched copy of the stored update time.
 */
package com.dratetro.base.persistence

import com.dratetro.utils.decode
import com.dratetro.utils.encode
import kotlinx.datetime.Instant

data class GuideMetadata(
    val guideID: Int,
    val creationTime: Instant? = null,
    val updateTime: Instant? = null,
    val notificationTime: Instant? = null,
    val accessTime: Instant? = null
) {
    /**
     * Runs the query on the first read of lazyUpdateTime, then reuses the result. It returns the
     * raw stored text, not a decoded Instant, and yields null when no cache or database is
     * available.
     */
    private val updateTimeLazy: Lazy<String?> = lazy {
        Cache.getInstance()?.database?.query(
            "SELECT $UPDATE_TIME FROM $tableName WHERE $GUIDE_ID = @gid",
            listOf(guideID.toString())
        )?.use { cursor ->
            cursor.moveToNext()

            cursor.getString(UPDATE_TIME)
        }
    }

    val lazyUpdateTime: String?
        get() = updateTimeLazy.value

    fun toCache() = toCache(this)

    /**
     * The companion passes the table name to Table.Creatable and serves as the factory that loads
     * and stores GuideMetadata by integer guide ID.
     */
    companion object : Table.Creatable("cache_guide_metadata"), CacheFactory<Int, GuideMetadata> {
        const val GUIDE_ID = "building_id"
        const val CREATION_TIME = "creation_time"
        const val UPDATE_TIME = "update_time"
        const val NOTIFICATION_TIME = "notification_time"
        const val ACCESS_TIME = "access_time"

        // IF NOT EXISTS lets writers run this before every write. UNIQUE on the ID is what makes
        // the INSERT OR IGNORE and INSERT OR REPLACE below act per guide. Creation time falls back
        // to the current timestamp when an insert leaves it out.
        override val createTable: String = """
                CREATE TABLE IF NOT EXISTS $tableName (  
                    $GUIDE_ID INTEGER NOT NULL UNIQUE,
                    $CREATION_TIME TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    $ACCESS_TIME TEXT DEFAULT NULL,
                    $UPDATE_TIME TEXT DEFAULT NULL,
                    $NOTIFICATION_TIME TEXT DEFAULT NULL
                );
            """.trimIndent()

        // A null or empty list selects every row. For example, [3, 7] produces "WHERE building_id
        // IN (3, 7)". The result is empty when no database is available.
        override fun allFromCache(parameter: List<Int>?): List<GuideMetadata> {
            val ids = if (parameter.isNullOrEmpty()) {
                ""
            } else {
                "WHERE $GUIDE_ID IN ${parameter.joinToString(prefix = "(", postfix = ")")}"
            }

            val stmt = "SELECT * FROM $tableName $ids"

            return Cache.getInstance()?.database?.query(
                stmt,
                null
            )?.map { cursor ->
                GuideMetadata(
                    cursor.getInt(GUIDE_ID)!!,
                    cursor.getString(CREATION_TIME)?.let(Instant::decode),
                    cursor.getString(UPDATE_TIME)?.let(Instant::decode),
                    cursor.getString(NOTIFICATION_TIME)?.let(Instant::decode),
                    cursor.getString(ACCESS_TIME)?.let(Instant::decode)
                )
            } ?: emptyList()
        }

        fun update(
            guideID: Int,
            creationTime: Instant? = null,
            updateTime: Instant? = null,
            notificationTime: Instant? = null,
            accessTime: Instant? = null
        ) {
            // Only non-null arguments become columns. The row is added if missing and then only
            // those columns are updated, so columns left out keep their old values.
            val buildingData = mapOf(
                CREATION_TIME to creationTime,
                UPDATE_TIME to updateTime,
                NOTIFICATION_TIME to notificationTime,
                ACCESS_TIME to accessTime
            ).mapNotNull { it.value?.let { value -> it.key to value } }
                .toMap()

            // When every argument is null, nothing is written and the table is not created.
            if (buildingData.isEmpty())
                return

            // If guide 5 has no row, update(5, accessTime = t) inserts (5, t) and creation time
            // takes its default. If the row exists, this insert is ignored and the update below
            // changes only access_time.
            val stmt = """
                            INSERT OR IGNORE INTO $tableName ($GUIDE_ID, ${buildingData.keys.joinToString()})
                            VALUES (
                                $guideID, 
                                ${buildingData.values.joinToString { "'${it.encode()}'" }}
                            );
                        """.trimIndent()
            val updateStmt = "UPDATE $tableName SET ${buildingData.entries.joinToString { "${it.key} = '${it.value.encode()}'" }} WHERE $GUIDE_ID = $guideID;"

            Cache.getInstance()?.database?.state(createTable)
            // Errors from either statement are dropped. If the insert throws, the update does not
            // run.
            runCatching {
                Cache.getInstance()?.database?.state(stmt)
                Cache.getInstance()?.database?.state(updateStmt)
            }
        }

        // Only the first matching row is read. The returned ID is the argument, not the stored
        // column value.
        override fun fromCache(parameter: Int): GuideMetadata? {
            val stmt = "SELECT * FROM ${tableName} WHERE $GUIDE_ID = @gid"
            return Cache.getInstance()?.database?.query(
                stmt,
                listOf(parameter.toString())
            )?.use { cursor ->
                if (cursor.moveToNext())
                    GuideMetadata(
                        parameter,
                        cursor.getString(CREATION_TIME)?.let(Instant::decode),
                        cursor.getString(UPDATE_TIME)?.let(Instant::decode),
                        cursor.getString(NOTIFICATION_TIME)?.let(Instant::decode),
                        cursor.getString(ACCESS_TIME)?.let(Instant::decode)
                    )
                else
                    null
            }
        }

        override fun toCache(value: GuideMetadata): Boolean {
            // Replaces the whole row, so any null field is written as NULL. The column list here
            // is ordered differently from the constructor, and the values follow that order.
            val stmt = """
                    INSERT OR REPLACE INTO ${tableName} ($GUIDE_ID, $CREATION_TIME, $ACCESS_TIME, $UPDATE_TIME, $NOTIFICATION_TIME)
                    VALUES (
                        ${value.guideID}, 
                        ${value.creationTime?.encode()?.let { "'$it'" } ?: "NULL"},
                        ${value.accessTime?.encode()?.let { "'$it'" } ?: "NULL"}, 
                        ${value.updateTime?.encode()?.let { "'$it'" } ?: "NULL"}, 
                        ${value.notificationTime?.encode()?.let { "'$it'" } ?: "NULL"});
                """.trimIndent()

            Cache.getInstance()?.database?.state(createTable)
            // false when no database is available or the statement fails
            return runCatching { Cache.getInstance()?.database?.state(stmt) != null }.getOrDefault(false)
        }
    }
}
