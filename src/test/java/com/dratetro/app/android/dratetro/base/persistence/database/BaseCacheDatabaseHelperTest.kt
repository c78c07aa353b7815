/*
 * Checks the cache database that BaseCacheDatabaseHelper builds: its tables exist and accept rows,
 * and a changed exporter version in Preferences makes the next helper open with a new version
 * number and none of the earlier rows. Each test opens helpers afresh through helper(), and
 * writeStatistic inserts one location-statistics row for guide 7.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

import android.content.ContentValues
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.simplification.Databases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseCacheDatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * An empty anonymous subclass, so every table and version rule under test comes from
     * BaseCacheDatabaseHelper itself.
     */
    private fun helper() = object : BaseCacheDatabaseHelper(context) {}

    private fun writeStatistic(databases: Databases) = databases.database.insert(
        Tables.Statistics.Location.tableName, null,
        ContentValues().apply { put("time", "2024-01-01T10:00:00Z"); put("guide_id", 7) })

    @Test
    fun creatableTablesExistAndTakeRows() {
        val databases = Databases(helper().database)
        assertTrue(databases.areTablesPresent(Tables.Images.tableName, Tables.Tag.Details.tableName, Tables.Campaign.Realm.Time.tableName))
        writeStatistic(databases)
        writeStatistic(databases)
        // Two inserts with guide_id 7 give a count of 2 when @gid is bound to the argument 7.
        assertEquals(2, databases.singleCount(Tables.Statistics.Location.tableName, "id", "guide_id = @gid", arrayOf("7")))
    }

    @Test
    fun newExporterVersionRebuildsTheSchema() {
        // The first helper writes a row and is closed before the preference changes, so the second
        // helper opens the database anew.
        helper().database.also { writeStatistic(Databases(it)) }.close()
        Preferences.DATABASE_EXPORTER_VERSION.setValue(context, 3)

        val databases = Databases(helper().database)
        // With exporter version 3 the version is 3 plus CACHE_VERSION, and the row written before
        // is gone.
        assertEquals(3 + Constants.Database.CACHE_VERSION, databases.database.version)
        assertEquals(0, databases.singleCount(Tables.Statistics.Location.tableName, "id", default = -1))
    }
}
