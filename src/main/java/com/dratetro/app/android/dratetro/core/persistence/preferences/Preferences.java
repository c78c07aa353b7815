package com.dratetro.app.android.dratetro.core.persistence.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.base.Preconditions;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents persistent shared preferences.
 */
@Deprecated
public final class Preferences {
  /**
   * Represents a single key in the map
   */
  @Deprecated
  public enum Key {
    /**
     * Each string is the key stored in the preferences file; renaming one leaves values saved
     * under the old key unreachable.
     */
    VERSION("VERSION"),
    POSITIONTAG("POSITIONTAG"),
    BUILDING_ID("BUILDINGID"),
    FLOOR_NUMBER("FLOORNUMBER"),
    SELECTED_TAB("tabIdx"),
    DB_VERSION("dbVersion"),
    SCANNED_TAG("loadBuildingWithTagId"),
    DESTINATION_TAG("destinationTag"),
    DB_KEY_SALT("dbKey"),
    PREF_BT_ENABLED("pref_key_bt_enabled"),
    PREF_GPS_ENABLED("pref_key_gps_enabled"),
    PREF_NAVI_STEP_ENABLED("pref_key_navi_step_enabled"),
    PREF_OUTSIDE_OSM("pref_key_outside_osm_enabled"),
    PREF_STATISTICS_DATA_ENABLED("pref_key_statistics_data_enabled"),
    PREF_STATISTICS_DATA_UUID("pref_key_statistics_data_uuid_enabled"),
    PREF_STATISTICS_DATA_UUID_TOKEN("pref_key_statistics_data_uuid"),
    PREF_STATISTICS_OVER_WIFI("pref_key_statistics_over_wifi"),
    PREF_JSMODULE_CAT("pref_key_jsmodule_cat"),
    PREF_JSMODULE_SERVER_URI("pref_key_jsmodule_uri"),
    MAP_AUTOMATIC_TILT("map_auto_tilt"),
    AUDIO_GUIDE_ENABLE_STREAMING("pref_key_audio_guide_enable_streaming"),
    LAST_USER_LOCATION("pref_key_location_user_last");

    private final String key;

    Key(String key) {
      this.key = key;
    }

    public String getKey() {
      return this.key;
    }
  }

  /**
   * V1 is the older file, which can be read and deleted but not written; V2 is the only writable
   * store.
   */
  protected enum Version {
    V1,
    V2
  }

  public final static String PREF_FILE_NAME_V1 = "dratetro";
  public final static String PREF_FILE_NAME_V2 = "core.pref";
  public final static String LOGMESSAGE_DESTINATION = "destination";
  private final static Logger logger = LoggerFactory.getLogger(Preferences.class);
  private final Version version;
  private final SharedPreferences preferences;

  public Preferences(final Context context) {
    this(context, Version.V2);
  }

  /**
   * V1 opens the file "dratetro", V2 opens "core.pref"; any other version leaves preferences null.
   */
  public Preferences(final Context context, final Version version) {
    this.version = version;

    switch (version) {
      case V1:
        preferences = context.getSharedPreferences(Preferences.PREF_FILE_NAME_V1, Context.MODE_PRIVATE);
        break;
      case V2:
        preferences = context.getSharedPreferences(Preferences.PREF_FILE_NAME_V2, Context.MODE_PRIVATE);

        // -- set preference version on initialization
        final String key = Key.VERSION.getKey();
        // Stamped only on first use, so an existing VERSION entry is never overwritten.
        if (!preferences.contains(key)) {
          write(Key.VERSION, Version.V2);
        }
        break;
      default:
        preferences = null;
        break;
    }
  }

  /**
   * Delete old store preferences (v1)
   */
  public void delete() {
    // Only a V1 instance may delete; calling this on V2 throws IllegalStateException.
    Preconditions.checkState(this.version == Version.V1);

    logger.info("Deleting all old preferences");
    // Clears every entry, then removes the backing XML file by path; the delete result is ignored.
    preferences.edit().clear().apply();
    // delete old file preferences.xml
    @SuppressWarnings("SdCardPath") final File fileToDelete = new File("/data/data/com.dratetro.android/shared_prefs/dratetro.xml");
    //noinspection ResultOfMethodCallIgnored
    fileToDelete.delete();
  }

  /**
   * Tells whether there are any preferences defined or not.
   *
   * @return Whether entries exist or not.
   */
  @SuppressWarnings("WeakerAccess")
  public final boolean exists() {
    // True if any key is stored, whatever its type.
    return !preferences.getAll().isEmpty();
  }

  /**
   * Generates and saves a new salt string for the database key.
   * NOTE: It does not delete old keys and does not regenerate the database.
   *
   * @return The generated secret keys for encryption and hmac, if salt generation was successful.
   */
  public AesCbcWithIntegrity.SecretKeys generateDatabaseKey() {
    // If salt generation fails, the earlier salt stays, and the returned keys come from it, or are
    // null if none was stored.
    try {
      final byte[] salt = AesCbcWithIntegrity.generateSalt();
      String saltString = AesCbcWithIntegrity.saltString(salt);
      // Overwrites any earlier salt, so keys derived from the old salt can no longer be rebuilt
      // from preferences.
      write(Key.DB_KEY_SALT, saltString);
    } catch (GeneralSecurityException e) {
      logger.error("Failed to generate salt", e);
    }
    return getDatabaseKey();
  }

  /**
   * Returns the stored value for the given key.
   *
   * @param key The key to get the value for.
   * @return The stored value. Null if nothing was set.
   */
  public String get(final Key key) {
    // Values written through write() are strings, so this reads them back; it returns null for a
    // missing key.
    return preferences.getString(key.getKey(), null);
  }

  /**
   * Returns all map.
   *
   * @return All entries.
   */
  protected final Map<String, ?> getAll() {
    return preferences.getAll();
  }

  /**
   * Returns the stored database key, if available.
   *
   * @return The secret keys for encryption and hmac.
   */
  public final AesCbcWithIntegrity.SecretKeys getDatabaseKey() {
    return getDatabaseKey(false);
  }

  /**
   * Returns the stored database key, if available and optionally generates and saves a new one.
   *
   * @param generate Whether to generate a key if none are available.
   * @return The secret keys for encryption and hmac.
   */
  public final AesCbcWithIntegrity.SecretKeys getDatabaseKey(final boolean generate) {
    AesCbcWithIntegrity.SecretKeys secretKeys = null;

    try {
      // The stored salt is the only per-install input to the key derivation; the password is
      // fixed.
      final char[] password = "DB_PASSWORD_PLACEHOLDER".toCharArray();
      String salt = get(Key.DB_KEY_SALT);
      // Without a stored salt no keys are derived, and null is returned unless generate is set.
      if (salt != null) {
        secretKeys = AesCbcWithIntegrity.generateKeyFromPassword(new String(password), salt);
      }
    } catch (GeneralSecurityException e) {
      logger.error("Failed to restore password");
    }

    // if password could not be restored and generate is set, then generate new one
    if (secretKeys == null && generate) {
      // generateDatabaseKey calls getDatabaseKey() with generate false, so this cannot recurse
      // again.
      secretKeys = generateDatabaseKey();
    }

    return secretKeys;
  }

  /**
   * Returns the destination stored in preferences.
   *
   * @return The destination.
   */
  public final String getDestination() {
    logger.trace("Reading {} from preferences '{}'", LOGMESSAGE_DESTINATION, version);
    String destination = null;
    // V1 holds no destination, so null is returned for it.
    switch (version) {
      case V1:
        break;
      case V2:
        synchronized (preferences) {
          destination = preferences.getString(Key.DESTINATION_TAG.getKey(), null);
        }
        break;
      default:
        break;
    }
    return destination;
  }

  /**
   * Returns the position tag stored in preferences.
   *
   * @return The position tag.
   */
  public final String getTag() {
    logger.trace("Reading {} from preferences '{}'", "tag", version);
    String tag = null;
    // The two versions keep the tag under different keys: POSITIONTAG in V1, SCANNED_TAG in V2.
    switch (version) {
      case V1:
        synchronized (preferences) {
          tag = preferences.getString(Key.POSITIONTAG.getKey(), null);
        }
        break;
      case V2:
        synchronized (preferences) {
          tag = preferences.getString(Key.SCANNED_TAG.getKey(), null);
        }
        break;
      default:
        break;
    }
    return tag;
  }

  /**
   * Returns the boolean stored for the given key.
   *
   * @param key          The key to return the boolean for.
   * @param defaultValue The default value to return if no value has been stored.
   * @return The boolean stored for the key, or the default value if it doesn't exist.
   */
  public boolean get(final Key key, final boolean defaultValue) {
    // Only for keys stored as booleans. write() stores strings, and SharedPreferences.getBoolean
    // throws ClassCastException on a string value.
    return preferences.getBoolean(key.getKey(), defaultValue);
  }

  /**
   * Removes the value associated with the given key.
   *
   * @param key The key to delete the values for.
   * @return The deleted object.
   */
  protected final String remove(final Key key) {
    // Reads before removing so the old value can be returned, or null if the key was absent.
    String removed = get(key);
    synchronized (preferences) {
      preferences.edit().remove(key.getKey()).apply();
    }
    return removed;
  }

  /**
   * Removes the associated value with the tag's key.
   */
  public final void removeTag() {
    logger.trace("Reading {} from preferences '{}'", "tag", version);
    switch (version) {
      case V1:
        synchronized (preferences) {
          preferences.edit().remove(Key.POSITIONTAG.getKey()).apply();
        }
        break;
      case V2:
        synchronized (preferences) {
          preferences.edit().remove(Key.SCANNED_TAG.getKey()).apply();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Stores the destination in preferences.
   *
   * @param destination The destination to store.
   */
  public final void setDestination(final String destination) {
    logger.trace("Writing {} to preferences '{}'", LOGMESSAGE_DESTINATION, version);
    // Destination must not be null, because write() calls toString on it.
    write(Key.DESTINATION_TAG, destination);
  }

  /**
   * Stores the position tag in preferences.
   *
   * @param tag The tag to store.
   */
  public final void setTag(final Tag tag) {
    Preconditions.checkNotNull(tag);
    logger.trace("Writing {} to preferences '{}'", "tag", version);
    // Stored as the tag's URI under SCANNED_TAG, which getTag reads back for V2.
    write(Key.SCANNED_TAG, tag.getUri());
  }

  /**
   * Stores the value for the given key.
   *
   * @param key   The key to store the value for.
   * @param value The data to store.
   */
  public void write(final Key key, Object value) {
    // Only V2 can be written; the value must be non-null and is stored as its toString() form.
    Preconditions.checkState(this.version == Version.V2, "Writing old preferences is not supported");
    preferences.edit().putString(key.getKey(), value.toString()).apply();
  }
}
