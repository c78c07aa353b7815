/*
 * Keeps guides fresh with an hourly sweep that each Cache schedules when it is built. The sweep
 * asks the database for outdated root-tag guides and hands each one to the updater. The
 * companion's initialize bundles the three dependencies into a Triple for the SingletonHolder
 * factory.
 */
package com.dratetro.base.persistence

import com.dratetro.base.GuideContentUpdater
import com.dratetro.concurrent.Schkeduler
import com.dratetro.kotlin.SingletonHolder
import com.dratetro.utils.decode
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.hours

class Cache(
        internal val database: Database,
        private val scheduler: Schkeduler,
        private val updater: GuideContentUpdater,
) {

    companion object: SingletonHolder<Cache, Triple<Database, Schkeduler, GuideContentUpdater>>({
        Cache(it.first, it.second, it.third)
    }) {
        const val DEFAULT_GUIDE_REFRESH_INTERVAL = 3600
        private val updateInterval = 1.hours

        val CACHE_UPDATE_INTERVAL get() = updateInterval

        fun initialize(
                database: Database,
                scheduler: Schkeduler,
                updater: GuideContentUpdater,
        ) {
            Cache.initialize(Triple(database, scheduler, updater))
        }
    }

    init {
        // The Result is thrown away, so sweep failures go unreported.
        scheduler.repeat(updateInterval) {
            updateOutdatedGuides()
        }
    }

    /**
     * Counts only the updates that return true. An exception from the updater ends the loop and
     * drops the count.
     */
    private fun updateOutdatedGuides(): Result<Int> {
        return runCatching {
            var updated = 0
            for ((id, buildingId, updateTime) in outdatedGuides()) {
                val success = updater.update(id, buildingId, updateTime)
                if (success) {
                    updated += 1
                }
            }
            updated
        }
    }

    internal fun outdatedGuides(): List<Triple<String, Int, Instant?>> {
        GuideMetadata.create(database)
        // A guide is outdated when its update time, or its creation time if it was never updated,
        // plus guide_refresh_interval seconds (3600 by default) is before now. For example, an
        // update at 10:00 with no option is due from 11:00.
        val query = """
                SELECT
                    t.id,
                    t.building_id,
                    gm.update_time
                FROM ${GuideMetadata.tableName} AS gm
                LEFT OUTER JOIN building_has_features AS gf ON (
                    gm.building_id = gf.building_id 
                    AND gf.option_name = 'guide_refresh_interval')
                INNER JOIN ${Tag.tableName} AS t ON (
                    gm.building_id = t.building_id
                    AND t.parent_id IS NULL)
                WHERE DATETIME(COALESCE(gm.update_time, gm.creation_time), COALESCE(gf.option_value, $DEFAULT_GUIDE_REFRESH_INTERVAL) || " seconds") < DATETIME()
                ;
            """.trimIndent()
        return runCatching {
            database.query(query, null)
                .map {
                    // Buildings without a root tag are left out by the join, so the id is never
                    // null here.
                    Triple(it.getString("id")!!, it.getInt("building_id")!!, it.getString("update_time")?.let { time -> Instant.decode(time) })
                }
        }
                .getOrElse {
                    // Any query or mapping failure gives an empty list, so nothing is updated.
                    emptyList()
                }
    }
}
