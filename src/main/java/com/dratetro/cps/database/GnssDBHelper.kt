/*
 * Reads a guide's GNSS-enabled floors from the cached feature table and parses the stored
 * bracketed, comma-separated option value into a set of floor numbers.
 */
package com.dratetro.cps.database

import android.content.Context
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import timber.log.Timber

class GnssDBHelper(private val context: Context) {
    /**
     * The adapter is created and opened only on first access.
     */
    private val cacheDBAdapter by lazy { CacheDBAdapter(context).apply { open() } }

    fun getFloors(guideID: Int): Set<Int>? {
        return Databases(cacheDBAdapter.database).singleStringValue(Tables.Guide.Feature.tableName,
                "option_value",
                "building_id = @gid AND option_name = @name",
                arrayOf(guideID.toString(), Tables.Guide.Feature.Standard.GNSS_ENABLED_FLOORS.key)).also {
            Timber.i("Guide configuration for GNSS enabled floors: %s", it)
        }?.run {
            // Returns null when no value is stored, and entries that do not parse as integers are
            // dropped, so "[1,2,x]" yields {1, 2}.
            removePrefix("[")
            .removeSuffix("]")
            .split(',')
            .mapNotNull { i -> i.toIntOrNull() }
            .toSet() }
    }
}
