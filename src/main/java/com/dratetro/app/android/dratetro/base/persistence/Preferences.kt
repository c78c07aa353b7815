/*
 * Keeps the app's settings in one encrypted store, each enum entry naming a setting with its type,
 * its default, optional title and description resources and an optional veto listener. Every
 * getter goes through read, which returns the stored value only when the key exists and otherwise
 * the entry's default. setValue first asks the veto listener, then converts the value to the
 * entry's type. The store is built once per application context and cached. Change listeners live
 * in a shared map keyed by preference, and one listener on the store forwards its changes to them.
 */
package com.dratetro.app.android.dratetro.base.persistence

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import androidx.annotation.StringRes

import at.favre.lib.armadillo.Armadillo
import at.favre.lib.armadillo.OnSecurePreferenceChangeListener

import com.dratetro.R
import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.base.data.Location

import kotlinx.serialization.json.Json

/**
 * The app's settings and state, kept encrypted (Armadillo) under the key [getKey]. A setting
 * that was never written reads as its default.
 */
enum class Preferences(
    val type: Type,
    private val default: Any? = null,
    @StringRes private val title: Int? = null,
    @StringRes private val description: Int? = null,
    private val changingListener: OnPreferenceChangingListener? = null
) {
    ACCOUNT_ID(Type.STRING),
    ACCOUNT_EMAIL(Type.STRING),
    ACCOUNT_TOKEN(Type.STRING),
    ACCOUNT_SECRET(Type.STRING),
    /**
     * The only entry with a veto listener, so only this setting's writes can be refused by
     * setValue.
     */
    APP_STATE_API_URI(Type.STRING, null, R.string.preference_api_uri, R.string.preference_api_uri_description, AppStateApiUriListener()),
    APP_STATE_API_USERNAME(Type.STRING),
    APP_STATE_API_PASSWORD(Type.STRING),
    APP_STATE_API_TOKEN(Type.STRING),
    APP_STATE_LOCALE(Type.STRING),
    APP_STATE_LAST_TAG(Type.STRING),
    APP_STATE_LAST_POSITION(Type.LOCATION),
    APP_STATE_CACHE_PREPARED(Type.INTEGER),
    /**
     * Entries with a default read that value until written, e.g. this one reads false; entries
     * without one, such as ACCOUNT_ID, read null.
     */
    APP_STATE_REFERRAL_PROCESSED(Type.BOOLEAN, false),
    STATISTICS_POSITION(Type.BOOLEAN, false, R.string.preference_statistics_position, R.string.preference_statistics_position_description),
    STATISTICS_USAGE(Type.BOOLEAN, false, R.string.preference_statistics_usage, R.string.preference_statistics_usage_description),
    STATISTICS_UUID(Type.STRING, null, R.string.preference_statistics_uuid, R.string.preference_statistics_uuid_description),
    STATISTICS_WIFI(Type.BOOLEAN, true, R.string.preference_statistics_wifi, R.string.preference_statistics_wifi_description),
    POSITIONING_BLE(Type.BOOLEAN, true, R.string.preference_positioning_ble, R.string.preference_positioning_ble_description),
    POSITIONING_GNSS(Type.BOOLEAN, true, R.string.preference_positioning_gnss, R.string.preference_positioning_gnss_description),
    POSITIONING_STEP(Type.BOOLEAN, true, R.string.preference_positioning_step, R.string.preference_positioning_step_description),
    MAP_TILT(Type.BOOLEAN, false, R.string.preference_map_tilt, R.string.preference_map_tilt_description),
    MAP_OSM(Type.BOOLEAN, true, R.string.preference_map_osm, R.string.preference_map_osm_description),
    CONTENT_AUDIO_STREAM(Type.BOOLEAN, true, R.string.preference_content_audio_stream, R.string.preference_content_audio_stream_description),
    CONTENT_NOTIFICATION(Type.BOOLEAN, true, R.string.preference_content_notification, R.string.preference_content_notification_description),
    CONTENT_UPDATE_CHECK(Type.BOOLEAN, true, R.string.preference_content_update_check, R.string.preference_content_update_check_description),
    ACCESSIBILITY_LANGUAGE(Type.BOOLEAN, false, R.string.preference_accessibility_language, R.string.preference_accessibility_language_description),
    ACCESSIBILITY_NOTIFICATIONS(Type.BOOLEAN, false, R.string.preference_accessibility_notifications, R.string.preference_accessibility_notifications_description),
    ACCESSIBILITY_ROUTING(Type.INTEGER, null, R.string.preference_accessibility_routing, R.string.preference_accessibility_routing_description),
    CRASH_REPORTING(Type.BOOLEAN, false, R.string.preference_crash_reporting, R.string.preference_crash_reporting_description),
    /**
     * Reads 0 until a version is written.
     */
    DATABASE_EXPORTER_VERSION(Type.INTEGER, 0);

    /**
     * Decides the conversion in setValue and the getter in getValue; LOCATION has no native slot
     * and is kept as a JSON string.
     */
    enum class Type { BOOLEAN, STRING, INTEGER, LOCATION }

    /** Told after a preference changed. */
    interface OnPreferenceChangeListener {
        fun onPreferenceChanged(preferences: Preferences)
    }

    /** Asked before a preference changes; false refuses the new value. */
    interface OnPreferenceChangingListener {
        fun onPreferenceChanging(preferences: Preferences, oldValue: Any?, newValue: Any?): Boolean
    }

    /** Hands the store's changes on to the listeners of the preference that changed. */
    class PreferencesChangeListener(val context: Context) : OnSecurePreferenceChangeListener {
        override fun onSecurePreferenceChanged(sharedPreferences: SharedPreferences, keyComparison: OnSecurePreferenceChangeListener.DerivedKeyComparison) {
            // Each listener set is copied under the lock and called outside it, so a listener may
            // add or remove listeners without a concurrent modification.
            entries.filter(DerivedKeyMatcher(keyComparison, this)).forEach { preference ->
                synchronized(listeners) { listeners[preference]?.toList() }?.forEach { it.onPreferenceChanged(preference) }
            }
        }
    }

    /**
     * The stored key is the lowercased name, e.g. APP_STATE_LAST_TAG is kept as
     * "app_state_last_tag"; renaming an entry loses its stored value.
     */
    fun getKey(context: Context): String = name.lowercase()

    fun getName(context: Context): String? = title?.let(context::getString)

    fun getDescription(context: Context): String? = description?.let(context::getString)

    /**
     * Null when nothing is stored and the entry has no default; the false passed to the store is
     * never used, because read checks the key first.
     */
    fun getBoolean(context: Context): Boolean? = read(context) { getBoolean(it, false) } as Boolean?

    fun getBoolean(context: Context, default: Boolean): Boolean = getBoolean(context) ?: default

    fun getString(context: Context): String? = read(context) { getString(it, null) } as String?

    fun getInteger(context: Context): Int? = read(context) { getInt(it, 0) } as Int?

    fun getValue(context: Context): Any? = when (type) {
        // Same value as the typed getter of this entry's type, default included, e.g. MAP_OSM
        // gives true before any write.
        Type.BOOLEAN -> getBoolean(context)
        Type.STRING -> getString(context)
        Type.INTEGER -> getInteger(context)
        // Decodes the stored JSON back into a Location; a stored text that is not valid Location
        // JSON makes the decoder throw.
        Type.LOCATION -> getString(context)?.let { Json.decodeFromString(Location.serializer(), it) }
    }

    /**
     * Stores [value] as this preference's type; null removes it, so it reads its default again.
     * @throws IllegalArgumentException if the preference refuses the value
     */
    fun setValue(context: Context, value: Any?) {
        // Passes when there is no veto listener, since null is not false; the old value is read
        // before anything is written.
        require(changingListener?.onPreferenceChanging(this, getValue(context), value) != false) {
            "Preference ${getKey(context)} refuses '$value'"
        }
        val key = getKey(context)
        // Written with apply(), so callers see the new value at once while the disk write happens
        // in the background.
        store(context).edit().apply {
            when {
                value == null -> remove(key)
                // Text is parsed by toBoolean, so "true" in any case stores true and any other
                // text, such as "yes", stores false.
                type == Type.BOOLEAN -> putBoolean(key, value as? Boolean ?: value.toString().toBoolean())
                // Numbers are truncated and text is parsed, e.g. 3.7 stores 3 and "12" stores 12;
                // text that is no integer throws NumberFormatException.
                type == Type.INTEGER -> putInt(key, (value as? Number)?.toInt() ?: value.toString().toInt())
                type == Type.LOCATION -> putString(key, Json.encodeToString(Location.serializer(), value as Location))
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /**
     * Unlike setValue(null), this skips the veto listener.
     */
    fun remove(context: Context) = store(context).edit().remove(getKey(context)).apply()

    fun addChangeListener(context: Context, listener: OnPreferenceChangeListener) {
        synchronized(listeners) {
            listeners.getOrPut(this) { mutableSetOf() }.add(listener)
            // Registers at most one forwarding listener per store instance; when the store was
            // rebuilt for another context, a new one is registered on the new store and kept here.
            store(context).let { if (storeListener?.first !== it) storeListener = it to PreferencesChangeListenerFactory(context).also(it::registerOnSecurePreferenceChangeListener) }
        }
    }

    fun removeChangeListener(context: Context, listener: OnPreferenceChangeListener) {
        // The forwarding listener stays registered even when no listener is left; it then finds
        // nothing to call.
        synchronized(listeners) { listeners[this]?.remove(listener) }
    }

    /**
     * The key check lets an absent key yield the entry's default rather than the fallback passed
     * to the store.
     */
    private fun read(context: Context, value: SharedPreferences.(String) -> Any?): Any? =
        store(context).let { if (it.contains(getKey(context))) it.value(getKey(context)) else default }

    companion object {
        /**
         * The store's file name; settings written under another name are not found.
         */
        private const val FILE_NAME = "dratetro.preferences"
        private const val DATABASE_PASSWORD = "DB_PASSWORD_PLACEHOLDER"
        /**
         * Kept in the same store as the settings; no entry maps to it, since entry keys are
         * lowercase.
         */
        private const val DATABASE_KEY_SALT = "dbKey"

        /**
         * Guarded by synchronizing on itself; being sets, adding the same listener twice keeps one
         * copy.
         */
        private val listeners = mutableMapOf<Preferences, MutableSet<OnPreferenceChangeListener>>()
        /** The store the change listener is registered on; the store keeps it only weakly. */
        private var storeListener: Pair<SharedPreferences, PreferencesChangeListener>? = null
        /**
         * Reused only while the same application context asks; another context builds and caches a
         * new store.
         */
        private var store: Pair<Context, at.favre.lib.armadillo.ArmadilloSharedPreferences>? = null

        /** Encrypted with a key bound to the app's package and the device's Android ID. */
        @Synchronized
        private fun store(context: Context) = (context.applicationContext ?: context).let { application ->
            store?.takeIf { it.first === application }?.second ?: Armadillo.create(application, FILE_NAME)
                .encryptionFingerprint("${application.packageName}:${Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)}".toByteArray())
                .build().also { store = application to it }
        }

        /**
         * Searches the entries in order; null when no entry has the key.
         */
        fun get(context: Context, key: String): Preferences? = entries.firstOrNull { it.getKey(context) == key }

        /**
         * The keys of the cache database, derived from a fixed password and a salt that is made
         * on first use and kept with the preferences.
         */
        fun getDatabaseKey(context: Context): AesCbcWithIntegrity.SecretKeys = store(context).let { store ->
            val salt = store.getString(DATABASE_KEY_SALT, null)
                ?: AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt()).also { store.edit().putString(DATABASE_KEY_SALT, it).commit() }
            // The salt is written with commit() before this runs, so later calls read the same
            // salt and derive the same keys for the database.
            AesCbcWithIntegrity.generateKeyFromPassword(DATABASE_PASSWORD, salt)
        }
    }
}
