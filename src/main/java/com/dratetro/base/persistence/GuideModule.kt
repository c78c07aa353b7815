/*
 * GuideModule describes one module of a guide and can be read from JSON or turned into a flat
 * property map. Its companion caches modules in a database table keyed by guide id. A JSON string
 * goes through decode into allToCache, which writes every module in one INSERT OR REPLACE
 * statement. Reads go through restore or allFromCache, which rebuild modules from cursor rows.
 * Every access goes through Cache.getInstance(), and both writes and deletes first run the CREATE
 * TABLE IF NOT EXISTS statement so the table exists.
 */
package com.dratetro.base.persistence

import com.dratetro.utils.decode
import com.dratetro.utils.encode
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.properties.Properties

/**
 * SerialName sets the key used when encoding, and JsonNames lets JSON decoding also accept the
 * older key, so both "moduleName" and "name" fill name. updateTime falls back to the current time
 * when the input has no value for it.
 */
@Serializable
data class GuideModule(
    /** The identifier of the module. **/
    @SerialName("moduleName")
    @JsonNames("name")
    val name: String,
    /** The displayed name of the module. **/
    @SerialName("moduleTitle")
    @JsonNames("module_title")
    val title: String,
    @SerialName("moduleUri")
    @JsonNames("uri")
    val uri: String,
    @SerialName("sortKey")
    @JsonNames("sortkey")
    val ordinal: Int = 0,
    @SerialName("iconString")
    val icon: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val updateTime: Instant = Clock.System.now()
) {
    /**
     * Built once, on first access, with the SerialName keys such as "moduleTitle". This works
     * because every property is a val.
     */
    val asMap: Map<String, Any> by lazy {
        Properties.encodeToMap(GuideModule.serializer(), this)
    }

    companion object : CacheReadable<Int, List<GuideModule>>, CacheWritable<Pair<Int, String>>, CacheCleanable<Int> {

        /**
         * The two UNIQUE constraints mean a module with the same guide and name, or the same guide
         * and uri, replaces the existing row under INSERT OR REPLACE.
         */
        data object DAO : Table.Creatable("guide_module") {
            const val GUIDE_ID = "guide_id"
            const val ORDINAL = "ordinal"
            const val NAME = "name"
            const val TITLE = "title"
            const val ICON = "icon"
            const val URI = "uri"
            const val UPDATE_TIME = "update_time"
            override val createTable = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $GUIDE_ID INTEGER NOT NULL,
                        $ORDINAL INTEGER NOT NULL DEFAULT 0,
                        $NAME TEXT NOT NULL,
                        $TITLE TEXT NOT NULL,
                        $ICON TEXT DEFAULT NULL,
                        $URI TEXT NOT NULL,
                        $UPDATE_TIME TEXT DEFAULT CURRENT_TIMESTAMP,
                        UNIQUE($GUIDE_ID, $URI),
                        UNIQUE($GUIDE_ID, $NAME)
                    );
                """.trimIndent()
        }

        override fun fromCache(key: Int): List<GuideModule> {
            val query = "SELECT * FROM ${DAO.tableName} WHERE ${DAO.GUIDE_ID} = @gid"
            // The key is passed as a string bound to @gid, and restore turns any failure into an
            // empty list.
            return restore(query, listOf(key.toString()))
        }


        override fun clearCache(parameter: Int) {
            val query = "DELETE FROM ${DAO.tableName} WHERE ${DAO.GUIDE_ID} = $parameter;"
            // The table is created first so the delete never targets a missing table. Any error
            // from the delete itself is swallowed.
            Cache.getInstance()?.database?.state(DAO.createTable)
            runCatching { Cache.getInstance()?.database?.state(query) }
        }

        /** Accepts a list of modules or a single module; URIs without a scheme get "https:". **/
        fun decode(json: String): List<GuideModule> =
            runCatching {
                // The input is tried as an array first. If that fails, the error is printed and
                // the input is parsed as a single object, and a failure there propagates to the
                // caller.
                Json.decodeFromString(ListSerializer(GuideModule.serializer()), json)
            }.getOrElse {
                println(it)
                listOf(Json.decodeFromString(GuideModule.serializer(), json))
            }.map {
                if (it.uri.startsWith("http")) it
                else it.copy(uri = "https:${it.uri}")
            }

        /**
         * Returns an empty list when there is no cache or database, or when anything throws. A
         * missing required column therefore empties the whole result instead of skipping one row.
         * The positional args must follow the order of the placeholders.
         */
        private fun restore(query: String, args: List<String>): List<GuideModule> = runCatching {
            Cache.getInstance()?.database?.query(
                query,
                args
            )?.map { cursor ->
                GuideModule(
                    cursor.getString(DAO.NAME)!!,
                    cursor.getString(DAO.TITLE)!!,
                    cursor.getString(DAO.URI)!!,
                    cursor.getInt(DAO.ORDINAL)!!,
                    cursor.getString(DAO.ICON),
                    cursor.getString(DAO.UPDATE_TIME)?.let { Instant.decode(it) } ?: Instant.fromEpochSeconds(0)
                )
            } ?: emptyList()
        }.getOrNull() ?: emptyList()

        /**
         * Values follow the column order of the INSERT in allToCache. Strings are double-quoted
         * with inner quotes doubled, so a"b becomes "a""b", and a null icon becomes the NULL
         * literal.
         */
        private fun toSqlRow(guideID: Int, guideModule: GuideModule) =
            """
                $guideID, 
                ${guideModule.ordinal}, 
                "${guideModule.name.replace("\"", "\"\"")}", 
                "${guideModule.title.replace("\"", "\"\"")}", 
                ${guideModule.icon?.let { "\"${it.replace("\"", "\"\"")}\"" } ?: "NULL"}, 
                "${guideModule.uri.replace("\"", "\"\"")}", 
                "${guideModule.updateTime.encode()}"
            """.trimIndent()

        override fun allFromCache(key: List<Int>?): List<List<GuideModule>> {
            val selectionCondition = when {
                // A null or empty key reads every row.
                key == null || key.isEmpty() -> ""
                else -> "WHERE ${DAO.GUIDE_ID} IN ${key.joinToString(prefix = "(", postfix = ")")}"
            }
            val query = "SELECT * FROM ${DAO.tableName} $selectionCondition"

            val guideModules = mutableMapOf<Int, MutableList<GuideModule>>()
            runCatching {
                Cache.getInstance()?.database?.query(query, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val guideModule = GuideModule(
                            cursor.getString(DAO.NAME)!!,
                            cursor.getString(DAO.TITLE)!!,
                            cursor.getString(DAO.URI)!!,
                            cursor.getInt(DAO.ORDINAL)!!,
                            cursor.getString(DAO.ICON),
                            cursor.getString(DAO.UPDATE_TIME)?.let { Instant.decode(it) } ?: Instant.fromEpochSeconds(0)
                        )
                        // Rows are grouped by guide_id, adding each module to its guide's list in
                        // cursor order.
                        guideModules[cursor.getInt(DAO.GUIDE_ID)!!] =
                            (guideModules[cursor.getInt(DAO.GUIDE_ID)] ?: mutableListOf()).apply { add(guideModule) }
                    }
                }
            }
            // The result holds one list per requested id, in the same order as key, with an empty
            // list for ids that have no rows. A null key always yields an empty result.
            return key?.map { guideModules[it] ?: emptyList() } ?: emptyList()
        }

        fun allToCache(guideID: Int, modules: Iterable<GuideModule>): Boolean {
            val query = """
                    INSERT OR REPLACE INTO ${DAO.tableName} (${DAO.GUIDE_ID}, ${DAO.ORDINAL}, ${DAO.NAME}, ${DAO.TITLE}, ${DAO.ICON}, ${DAO.URI}, ${DAO.UPDATE_TIME})
                    VALUES (${modules.joinToString("),(") { toSqlRow(guideID, it) }});
                """.trimIndent()
            Cache.getInstance()?.database?.state(DAO.createTable)
            // Also returns true when no cache instance exists, because the safe call yields null
            // without throwing.
            return runCatching {
                Cache.getInstance()?.database?.state(query)
            }.isSuccess
        }


        /**
         * Errors from decode are thrown from here, since it runs outside runCatching.
         */
        override fun toCache(value: Pair<Int, String>): Boolean =
            allToCache(value.first, decode(value.second))

        fun toCache(guideID: Int, json: String): Boolean =
            toCache(guideID to json)

        /**
         * Gives the first row matching both guide id and name, or null if none matches.
         */
        fun fromCache(guideID: Int, name: String): GuideModule? =
            restore(
                "SELECT * FROM ${DAO.tableName} WHERE ${DAO.GUIDE_ID} = @gid AND ${DAO.NAME} = @name",
                args = listOf(guideID.toString(), name)
            ).firstOrNull()

    }


}
