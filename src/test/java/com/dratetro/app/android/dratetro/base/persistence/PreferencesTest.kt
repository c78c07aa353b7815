/*
 * Checks the Preferences entries against Robolectric's application context: defaults and typed
 * reads and writes, a database key that stays the same between calls, a refused value that leaves
 * nothing stored, and change listeners that hear only the entry they were added to.
 */
package com.dratetro.app.android.dratetro.base.persistence

import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.base.data.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesAreStoredAndReadBackAsTheirType() {
        assertEquals(0, Preferences.DATABASE_EXPORTER_VERSION.getInteger(context))
        assertEquals(true, Preferences.POSITIONING_BLE.getBoolean(context))

        Preferences.POSITIONING_BLE.setValue(context, false)
        // Stored as the text "12", then read back by getInteger as the number 12.
        Preferences.APP_STATE_CACHE_PREPARED.setValue(context, "12")
        Preferences.APP_STATE_LAST_POSITION.setValue(context, Location(51.5, 7.5, 2))

        // Looked up by its key string, the entry gives the Boolean just stored.
        assertEquals(false, Preferences.get(context, Preferences.POSITIONING_BLE.getKey(context))!!.getValue(context))
        assertEquals(12, Preferences.APP_STATE_CACHE_PREPARED.getInteger(context))
        assertEquals(Location(51.5, 7.5, 2), Preferences.APP_STATE_LAST_POSITION.getValue(context))

        Preferences.POSITIONING_BLE.remove(context)
        // After remove, the default true comes back.
        assertEquals(true, Preferences.POSITIONING_BLE.getBoolean(context))
    }

    @Test
    fun databaseKeyStaysTheSame() {
        val key = AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context))
        // The test expects the same key from a second call rather than a newly made one.
        assertEquals(key, AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context)))
    }

    @Test
    fun refusedValueIsNotStoredAndListenersHearChanges() {
        assertThrows(IllegalArgumentException::class.java) { Preferences.APP_STATE_API_URI.setValue(context, "no address") }
        // The refused address leaves the entry empty, so getString gives null.
        assertNull(Preferences.APP_STATE_API_URI.getString(context))

        val changed = mutableListOf<Preferences>()
        val listener = object : Preferences.OnPreferenceChangeListener {
            override fun onPreferenceChanged(preferences: Preferences) {
                changed.add(preferences)
            }
        }
        Preferences.MAP_TILT.addChangeListener(context, listener)
        Preferences.MAP_TILT.setValue(context, true)
        Preferences.MAP_OSM.setValue(context, false)
        // Runs what is queued on the main looper so any listener calls have arrived before the
        // check.
        ShadowLooper.idleMainLooper()
        // MAP_OSM changed too, but the listener was added only to MAP_TILT.
        assertEquals(listOf(Preferences.MAP_TILT), changed)
    }
}
