package com.dratetro.app.android.dratetro.core.cache;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.base.persistence.database.BaseCacheDatabaseHelper;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.StatisticsEngine;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.WeatherProvider;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.error.AmbiguousLocationException;
import com.dratetro.app.android.dratetro.core.helper.ByteArrayDate;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseTransferrer;
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.interfaces.IWeatherProviderCallback;
import com.dratetro.cps.weather.WeatherData;
import com.google.common.base.Preconditions;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Clock;

import timber.log.Timber;

/**
 * The DataHub serves as the only communication gateway in this system.
 *
 * It is implemented as a singleton, thus only one instance should exist at any given time.
 *
 */
public class DataHub implements IWeatherProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataHub.class);

    public static int generateHashKey() {
        // the counter keeps growing, only the returned key is bounded
        int key = ++hashKeyCounter % 536870911;
        LOGGER.trace("Generating a Loader with callbackID = {}", key);
        return key;
    }

    private static DataHub instance = null;

    private static int hashKeyCounter = 0;

    public static DataHub getDataHub(Context context) {
        if (instance == null) {
            // The Context from the first call is kept for the lifetime of the hub. Contexts passed
            // on later calls are ignored.
            instance = new DataHub(context);
        }
        return instance;
    }

    /**
     * A DataHubCallback can be passed to many methods to let the DataHub provide a callback. It is mainly needed for caching, since those methods would otherwise have a
     * blocking behaviour.
     *
     * @param <T>
     */
    public interface DataHubCallback<T> {

        public void onCacheResult(T result);

        public void onCacheException(Exception e);
    }

    private static final Map<Integer, Campaign> campaigns = new HashMap<>();

    private final Context context;

    /**
     * With the twelve Loaders constants this is 13.
     */
    private final int loaderCount = Loaders.values().length + 1;
    /**
     * Keyed by callback ID; unregisterCallback removes the same ID from both this map and loaders.
     */
    private final HashMap<Integer, DataHubCallback<Cursor>> callbacks = new HashMap<Integer, DataHubCallback<Cursor>>();
    private final HashMap<Integer, DratetroLoader> loaders = new HashMap<Integer, DratetroLoader>();

    /**
     * Maps building ID to download start time in ms. A key is present from
     * addBuildingImageDownload until finishBuildingImageDownload.
     */
    private final static ConcurrentHashMap<Long, Long> buildingImageDownloadStartTimes = new ConcurrentHashMap<>();

    private final BitmapLRUCache bitmapCache;

    private CacheDatabaseTransferrer transferrer;

    private boolean transferInProgress = false;

    // List of API methods which are allowed to be used, e.g., when generating the statistics.
    // Any API Method which is not added to this list can not be passed to the "recordStatistic()"-method below.
    ArrayList<String> allowedApiMethods = new ArrayList<String>() {{
        add("Search");
        add("LoadPOIDetails");
    }};

    // TTS
    private final TextToSpeech textToSpeech;

    private DataHub(Context context) {
        this.context = context;
        // Run the cache clean-up once after ten minutes.
        scheduleCleanup(1000*60*10);
        bitmapCache = new BitmapLRUCache();
        // No init listener is passed, so nothing here is told when the engine is ready.
        this.textToSpeech = new TextToSpeech(context, null);
    }

    /**
     * Returns the value of the given feature saved for the given building id.
     *
     * @param buildingID
     * @return
     */
    @Nullable
    private String getFeatureValue(@NonNull Long buildingID, @NonNull Tables.Guide.Feature.Standard feature) {
        // Returns the first option_value for the building and feature. Despite the variable name,
        // it serves any feature, not only colours. The result is null when the row is absent or
        // the query throws SQLiteException.
        SQLiteDatabase cacheDatabase = this.getCacheDatabase().getReadableDatabase();
        String[] selectionArgs = {buildingID.toString(), feature.getKey()};
        String color = null;
        try {
            Cursor cursor = cacheDatabase.query(true, "building_has_features", new String[]{
                            "option_value"}, "building_id = ? AND option_name = ?",
                    selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                color = cursor.getString(cursor.getColumnIndex("option_value"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            LOGGER.info("No customisation color defined in database", e);
        }
        return color;
    }

    /**
     * This is a one-shot lookup. The entry is removed, so a second call with the same ID returns
     * null, and the log line is written even when nothing was stored.
     */
    protected DratetroLoader getDratetroLoaderCallback(int id) {
        LOGGER.info("Removed DratetroLoaderCallback with ID {}", id);
        return loaders.remove(id);
    }

    /**
     * Returns null if tag is not in database
     */
    @Nullable
    private LatLong lookupTagLocation(Tag tag, SQLiteDatabase database) {
        Preconditions.checkNotNull(tag);
        LOGGER.trace("Looking up the location of tag '{}'", tag);
        LatLong location = null;

        try {
            // Tag and node are matched on both node_id and building_id. The method returns null
            // when no row exists or the query fails.
            Cursor cursor = database.rawQuery("SELECT lon,lat FROM tag "
                    + "INNER JOIN nodes ON (tag.node_id = nodes.node_id AND tag.building_id = nodes.building_id) "
                    + "WHERE tag.id = ? LIMIT 1", new String[]{String.valueOf(tag.getTagID())});

            if (cursor.getCount() > 1) {
                cursor.close();
                throw new AmbiguousLocationException("More than one Node for tag " + tag.getTagID());
            }

            if (cursor.moveToFirst()) {
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                location = new LatLong(lat, lon);
            }
            cursor.close();
            return location;
        } catch (SQLiteException e) {
            LOGGER.info("SQLIteException while looking up the location of a tag", e);
            return null;
        }
    }

    /**
     * Returns the buildingID for a tag.
     *
     * @param tag
     * @return null if building is not in DB
     */
    @Nullable
    public final Long getBuildingID(@NonNull final Tag tag, @Nullable SQLiteDatabase database) {
        // A null database falls back to the readable cache database.
        if (database == null) {
            database = this.getCacheDatabase().getReadableDatabase();
        }
        Long buildingID = null;
        try {
            final Cursor c = database.query("tag", new String[]{"building_id"}, "id = ?", new String[]{tag
                    .getTagID()}, null, null, null);
            // Closes the cursor on any failure and attaches a failing close to the original
            // throwable, which is then rethrown.
            try {
                if (c.moveToFirst()) {
                    buildingID = c.getLong(c.getColumnIndex("building_id"));
                }
                LOGGER.trace("BuildingID of {} is {}", tag, buildingID);
            } catch (final Throwable throwable) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (final Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            c.close();
        } catch (SQLiteException |IllegalArgumentException e) {
            // has not been initialized yet
            LOGGER.warn("Failed to get building ID", e);
        }
        return buildingID;
    }

    /**
     * returns -1 if the tag is not in the second level database
     *
     * @param tag
     * @return
     */
    public final long getBuildingIDFromSecondLevel(final Tag tag) {
        long buildingID = -1;
        try {
            final Cursor cursor = getCacheDatabase().getWritableDatabase().query("tag", new String[]{"building_id"},
                    "id = ?", new String[]{tag.getTagID()}, null, null, null);

            if (cursor.moveToFirst()) {
                buildingID = cursor.getLong(cursor.getColumnIndex("building_id"));
            }
            cursor.close();

            LOGGER.trace("BuildingID of {} is {}", tag, buildingID);
        } catch (SQLiteException e) {
            LOGGER.warn("Failed to get building ID");
        }

        return buildingID;
    }

    /**
     * returns -1 if there is no parent in the second level database
     *
     * @param buildingID
     * @return
     */
    public long getBuildingParentID(final long buildingID) {
        long parentBuildingID = -1;
        try {
            final Cursor cursor = getCacheDatabase().getReadableDatabase().query("building_has_parentbuilding", new String[]{
                            "parentbuilding_id"}, "building_id = ?",
                    new String[]{"" + buildingID}, null, null, null);
            // A parent is returned only for exactly one matching row. Both zero and several rows
            // give -1, and so does any exception.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                parentBuildingID = cursor.getLong(cursor.getColumnIndex("parentbuilding_id"));
            }
            cursor.close();
        } catch (Exception e) {
            LOGGER.warn("DB hast not been initialized, yet");

        }
        return parentBuildingID;
    }

    /**
     * Returns the distance from the given position to the building as a distance string
     *
     * @param buildingID
     * @return
     */
    public String getBuildingDistance(Long buildingID, LatLong position) {
        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();

        boolean tableExists = CacheUtils.doesTableExists(database, DATABASE_BUILDING_LIST);
        String distanceString = null;

        if (tableExists) {
            // SQLite numbers @name parameters in order of first appearance, so the arguments bind
            // as lat, lon, then gid.
            Cursor cursor = database.rawQuery("SELECT distance(lat, lon, @lat, @lon) as distance FROM " + DATABASE_BUILDING_LIST + " WHERE _id = @gid;",
                    new String[]{String.valueOf(position.latitude), String.valueOf(position.longitude), String.valueOf(buildingID)});
            if (cursor.moveToFirst()) {
                double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
                distanceString = Utils.getDistanceString(distance);
            }
            cursor.close();
        }
        // When the building_list table is missing or has no row, this falls back to the address
        // join. The fallback measures from the current position, not from the position passed in.
        return (distanceString != null) ? distanceString : getBuildingDistance(buildingID);
    }

    /**
     * same as above, but takes current position
     *
     * @param buildingID
     * @return
     */
    public String getBuildingDistance(Long buildingID) {
        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();

        LatLong position = DratetroManager.getInstance().getPosition();
        if (position == null) {
            // Without a known position, the distance is measured from latitude 0, longitude 0
            // rather than returning null.
            position = new LatLong(0.0, 0.0);
        }
        String query = "SELECT distance(lat, lon, " + position.latitude + ", " + position.longitude + ") as distance";
        query = query + " FROM address JOIN building ON (address.id = building.address_id) WHERE building.id = " + buildingID;
        String distanceString = null;

        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
                distanceString = Utils.getDistanceString(distance);
            }
            cursor.close();
        } catch (SQLiteException e) {
            LOGGER.info("SQLIteException while looking up the building address", e);
            return null;
        }
        return distanceString;
    }

    /**
     * return the CacheDatabaseHelper of the second Level Cache
     *
     * @return
     */
    public final CacheDatabaseHelper getCacheDatabase() {
        // The static helper is created lazily and shared by every caller. Its integrity is checked
        // only on first creation, and a replacement helper made after a failure is not checked
        // again.
        if (cacheDatabase == null) {
            cacheDatabase = new CacheDatabaseHelper(context);
            try {
                cacheDatabase.getReadableDatabase().isDatabaseIntegrityOk();
            } catch (SQLiteDatabaseCorruptException | NullPointerException e) {
                // the second Level Cache Database was somehow corrupted
                BaseCacheDatabaseHelper.Companion.deleteCacheDatabase(context);
                cacheDatabase = new CacheDatabaseHelper(context);
            } catch (IllegalStateException e) {
                cacheDatabase = new CacheDatabaseHelper(context);
            }
        }

        return cacheDatabase;
    }

    /**
     * Deletes all cache databases entries and the complete cache
     */
    public final CacheDatabaseHelper resetCacheDatabase() {
        Timber.e("Resetting cache database");
        // The order matters. The old database is deleted, the static field is cleared so
        // getCacheDatabase() builds a fresh helper, and then KoreDatabase is pointed at the new
        // native handle so it does not keep using the deleted one.
        BaseCacheDatabaseHelper oldDatabase = DataHub.cacheDatabase;
        if (oldDatabase != null) {
            oldDatabase.delete();
        }
        DataHub.cacheDatabase = null;
        CacheDatabaseHelper newDatabase = getCacheDatabase();
        KoreDatabase koreDatabase = KoreDatabase.Companion.getInstance();
        if (koreDatabase != null) {
            koreDatabase.setNativeDatabase(newDatabase.getDatabase());
        }
        return newDatabase;
    }


    /**
     * Use {@link #isBuildingMapDownloaded(long, int)} to make sure we have a map.
     *
     * @param buildingID
     * @param floor
     *
     * @return
     */
    public ByteArrayDate getBuildingImage(long buildingID, int floor) {
        LOGGER.trace("Getting building image synchronously");
        return bitmapCache.get(CacheUtils.getLogoFilePath(buildingID, floor, context));
    }

    /**
     * Obsolete, always throws a RuntimeException.
     *
     * @param resultCallback
     * @param buildingID
     * @param floor
     * @param fcc
     */
    @Deprecated
    public final void getBuildingImageWithSize(final LoaderManager loaderManager, final DataHubCallback<Cursor> resultCallback, final long buildingID, final int floor, final
    int fcc) {
        LOGGER.info("Getting building image of building {}", buildingID);
        Loaders.BUILDINGIMAGELOADER.ordinal();
        throw new RuntimeException("This is obsolete and should not be used!");
    }

    /**
     * returns the tag that is used to display the building tag in the building list
     *
     * @param buildingID
     * @return
     */
    public String getRootTagForBuildingID(long buildingID) {
        // building_list.roottag is preferred. The fallback is the tag with no parent in that
        // building, and the result is null when neither exists.
        String roottag = queryStringIfTableExists(buildingID, "building_list", "SELECT roottag FROM building_list WHERE _id = @gid;", "roottag");

        return (roottag != null) ? roottag : queryStringIfTableExists(buildingID, "tag", "SELECT id FROM tag WHERE parent_id is null AND building_id = @gid;", "id");
    }

    /**
     * The query must contain exactly one parameter, which is bound to the building ID. The result
     * is null when the table is missing or no row matches.
     */
    private String queryStringIfTableExists(Long buildingID, String tableName, String query, String retrieveColumn) {
        SQLiteDatabase database = getCacheDatabase().getReadableDatabase();
        String value = null;
        if (CacheUtils.doesTableExists(database, tableName)) {
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(buildingID)});
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(retrieveColumn));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Returns the displayname (roomname) of the given tag. Can be null if the tag is not present in the database.
     *
     * @param tag
     * @return String
     */
    @Nullable
    public final String getDisplayName(Tag tag) {
        String displayname = null;
        try {
            Cursor cursor = this.getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND attribute_name = ?", new String[]{tag
                    .getTagID(), "displayname"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                displayname = cursor.getString(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();

            LOGGER.trace("Display name of {} is {}", tag, displayname);
        } catch (SQLiteException e) {
            LOGGER.info("Exception while looking up displayname of tag", e);
        }
        return displayname;
    }

    /**
     * Returns the description of the given tag. Can be null if the tag is not present in the database.
     *
     * @param tag
     *
     * @return
     */
    public final String getDescription(Tag tag) {
        String description = null;
        try {
            Cursor cursor = this.getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND attribute_name = ?",
                    new String[]{tag.getTagID(), "description"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                description = cursor.getString(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();

            LOGGER.trace("Display name of {} is {}", tag, description);
        } catch (SQLiteException e) {
            LOGGER.info("Exception while looking up displayname of tag", e);
        }
        return description;
    }

    /**
     * Returns the floor of the given tag, to be synced with the CPS. 0 if no data is present in the database for this tag.
     *
     * @param tag
     *
     * @return
     */
    public final int getFloor(Tag tag) {
        // 0 is returned both for a missing tag and for a failed query, so it cannot be told apart
        // from a real floor 0.
        int floor = 0;
        try {
            Cursor cursor = this.getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND " +
                    "attribute_name = ?", new String[]{tag.getTagID(), "floor"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                floor = cursor.getInt(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();

            LOGGER.trace("Floor of {} is {}", tag, floor);
        } catch (SQLiteException e) {
            LOGGER.info("Exception while looking up floor of tag", e);
        }
        return floor;
    }

    /**
     * Returns all floors that exist in the corresponding building.
     *
     * @param tag
     *
     * @return
     */
    @NonNull
    public final ArrayList<Integer> getFloors(Tag tag) {
        ArrayList<Integer> floors = new ArrayList<>();
        try {
            String[] projection = {
                    "floor",
            };

            String selection = "building_id = ?";
            String[] selectionArgs = {tag.getBuildingID().toString()};

            String sortOrder =
                    "floor ASC";

            // This reads the static cacheDatabase directly, so getCacheDatabase() must already
            // have created it. Grouping by floor lists each floor once, in ascending order, and an
            // SQLiteException leaves the list empty.
            Cursor cursor = cacheDatabase.getReadableDatabase().query("building_has_map", projection, selection, selectionArgs, "floor", null,
                    sortOrder);

            while (cursor.moveToNext()) {
                int value = cursor.getInt(cursor.getColumnIndexOrThrow("floor"));
                floors.add(value);
            }
            cursor.close();
        } catch (SQLiteException e) {
            LOGGER.warn("Could not select floors from DB, maybe cache is not initialized, yet");
        }
        return floors;
    }

    /**
     * Returns the lowest floor of the corresponding building by looking in the building_has_map table.
     *
     * @param tag to be checked
     *
     * @return lowest floor or null if no floor saved to database
     */
    @Nullable
    public final Integer getLowestFloor(Tag tag) {
        String[] projection = {
                "floor",
        };

        String selection = "building_id = ?";
        String[] selectionArgs = {tag.getBuildingID().toString()};

        String sortOrder =
                "floor ASC";
        String limit = "1";
        // this maybe not the lowest floor if the data is not present
        Integer lowestFloor = null;

        // As in getFloors, the static cacheDatabase must already exist. DISTINCT, GROUP BY and
        // LIMIT 1 with ascending order return a single floor, and null when the building has no
        // rows.
        Cursor cursor = cacheDatabase.getReadableDatabase().query(true, "building_has_map", projection, selection, selectionArgs, "floor", null,
                sortOrder, limit);
        if (cursor.moveToFirst()) {
            lowestFloor = cursor.getInt(cursor.getColumnIndexOrThrow("floor"));
        }
        cursor.close();

        return lowestFloor;
    }

    /**
     * Returns the highest floor of the corresponding building by looking in the building_has_map table.
     *
     * @param tag to be checked
     *
     * @return highest floor or null if no floor saved to database
     */
    @Nullable
    public final Integer getHighestFloor(Tag tag) {
        String[] projection = {
                "floor",
        };

        String selection = "building_id = ?";
        String[] selectionArgs = {tag.getBuildingID().toString()};

        String sortOrder =
                "floor DESC";
        String limit = "1";
        // this maybe not the highest floor if the data is not present
        Integer highestFloor = null;

        // Same precondition as getLowestFloor, with descending order so the first row is the
        // highest floor.
        Cursor cursor = cacheDatabase.getReadableDatabase().query(true, "building_has_map", projection, selection, selectionArgs, "floor", null,
                sortOrder, limit);
        if (cursor.moveToFirst()) {
            highestFloor = cursor.getInt(cursor.getColumnIndexOrThrow("floor"));
        }
        cursor.close();
        return highestFloor;
    }

    public HashSet<ICps.Plugins> getCPSPluginsFromBuilding(long buildingID) {
        HashSet<ICps.Plugins> plugins = new HashSet<ICps.Plugins>();

        // Step detection is enabled unless the building disables it
        plugins.add(ICps.Plugins.STEP_DETECTION);
        final String columnName = "option_name";
        final String columnValue = "option_value";


        // buildingID is concatenated, not bound. Each matching row is checked, and unknown option
        // names are ignored.
        String selection = "building_id = " + buildingID;

        String[] columns = {columnName, columnValue};

        SQLiteDatabase dataBase = getCacheDatabase().getReadableDatabase();
        Cursor cursor = dataBase.query("building_has_features", columns, selection, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                String option = cursor.getString(cursor.getColumnIndex(columnName));
                int value = cursor.getInt(cursor.getColumnIndex(columnValue));

                if (value == 1 && option.equals("ble")) {
                    plugins.add(ICps.Plugins.BLUETOOTH_LE_SCANNER);
                } else if (value == 1 && option.equals("gnss")) {
                    plugins.add(ICps.Plugins.NETWORK_POSITION);
                } else if (value == 1 && option.equals("ultrasonic")) {
                    plugins.add(ICps.Plugins.ULTRASONIC);
                } else if (value == 1 && option.equals("wifi")) {
                    // Add both WI_FI_POSITION and WI_FI_MEASURER plugins
                    plugins.add(ICps.Plugins.WIFI_POSITION);
                    plugins.add(ICps.Plugins.WIFI_MEASURER);
                } else if (value == 1 && option.equals("rtt")) {
                    plugins.add(ICps.Plugins.WIFI_RTT);
                } else if (value == 0 && option.equals("stepDetection")) {
                    plugins.remove(ICps.Plugins.STEP_DETECTION);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();


        return plugins;
    }


    /**
     * Returns the location of a given tag. Currently a blocking operation
     *
     * @param tag
     *
     * @return null if tag is not in database
     */
    @Nullable
    public LatLong getLocation(Tag tag) {
        return lookupTagLocation(tag, this.getCacheDatabase().getReadableDatabase());
    }

    /**
     * Checks whether cache_stored_tags has content. This function will block the running thread.
     *
     * @param buildingID
     *
     * @return true if table 'cache_stored_tags' has at least one row with corresponding foreign buildingID or false
     */
    public boolean hasStoredTags(Long buildingID) {
        LOGGER.trace("Getting whether building '{}' has stored tags", buildingID);
        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();
        boolean isStored = false;
        if (buildingID != null) {
            Cursor cursor = null;
            try {
                String query = "SELECT COUNT(*) FROM cache_stored_tags JOIN tag ON (cache_stored_tags.tag_id = tag.id) WHERE tag.building_id == ?";
                cursor = database.rawQuery(query, new String[]{buildingID.toString()});
                // COUNT(*) always yields one row, so the check is on its value. A null buildingID
                // returns false without querying.
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    isStored = true;
                }
            } catch (SQLiteException e) {
                // the result stays false
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return isStored;
    }

    /**
     * Returns, whether the given tag is stored or not. Please consider, that this query is placed on the second level database. Therefore, you might need a running Junit test,
     * in cases, in which the first level database is not initialized.
     *
     * @param tag
     *
     * @return
     */
    public boolean isStoredTag(String tag) {
        Preconditions.checkNotNull(tag);

        SQLiteDatabase secondLevelDatabase = this.getCacheDatabase().getReadableDatabase();

        // An SQLiteException here is not caught and reaches the caller.
        Cursor res = secondLevelDatabase.rawQuery("SELECT tag_id FROM cache_stored_tags WHERE tag_id = ?", new String[]{tag});

        // The Cursor is guaranteed to contain no more than one result since 'storedTags' has 'tag_id' as primary key
        boolean result = res.getCount() > 0;

        res.close();
        return result;
    }

    /**
     * Adds a tag to the list of cached tags. It can be later on updated and is stored persistently on disk.
     *
     * @param tag
     */
    public final void storeTag(Tag tag) {
        storeTag(tag, null);
    }

    /**
     * Removes a tag from the list of cached tags.
     *
     * @param tag
     */
    public final void removeStoredTag(String tag) {
        Preconditions.checkNotNull(tag);
        LOGGER.trace("Removing stored tag {} from database", tag);

        // Array elements are evaluated left to right, so getCacheDatabase() has already set the
        // static cacheDatabase before the second element reads it.
        SQLiteDatabase[] dataBases = {this.getCacheDatabase().getWritableDatabase(), cacheDatabase.getWritableDatabase()};
        for (SQLiteDatabase dataBase : dataBases) {
            try {
                dataBase.beginTransaction();
                int rowsDeleted = dataBase.delete("cache_stored_tags", "tag_id = ?", new String[]{tag});

                // The transaction is committed only when zero or one rows were deleted. Any larger
                // count ends the transaction without success, which rolls the delete back.
                if (rowsDeleted == 0 || rowsDeleted == 1) {
                    dataBase.setTransactionSuccessful();
                }
            } catch (SQLiteException e) {
                LOGGER.error("Removing stored tag {} from database failed!", tag);
            } finally {
                // endTransaction is called only when beginTransaction actually took hold on this
                // thread, so a failed begin does not cause a second error here.
                if ((dataBase.isOpen()) && (dataBase.inTransaction()) && dataBase.isDbLockedByCurrentThread()) {
                    dataBase.endTransaction();
                }
            }
        }

    }

    /**
     * Adds a tag to the list of cached tags. It can be later on updated and is stored persistently on disk.
     *
     * @param tag
     * @param modified
     */
    public final void storeTag(Tag tag, String modified) {
        Preconditions.checkNotNull(tag);
        LOGGER.trace("Storing tag '{}' in database", tag);

        // As in removeStoredTag, the static field is set by the getCacheDatabase() call in the
        // first element before the second element is read.
        SQLiteDatabase[] dataBases = {this.getCacheDatabase().getWritableDatabase(), cacheDatabase.getWritableDatabase()};
        for (SQLiteDatabase dataBase : dataBases) {
            ContentValues values = new ContentValues();

            values.put("tag_id", tag.getTagID());
            if (!TextUtils.isEmpty(modified)) {
                values.put("modified", modified);
            }

            // CONFLICT_REPLACE deletes the old row and inserts a new one. Re-storing a tag without
            // a modified value therefore drops any modified value stored before.
            dataBase.insertWithOnConflict("cache_stored_tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

    }

    /**
     * Adds a pin_id to the list of cached pins
     *
     * @param uri
     */
    public void storePin(Uri uri) {
        Preconditions.checkNotNull(uri);
        LOGGER.trace("Storing pin '{}' in database", uri);
        SQLiteDatabase database = this.getCacheDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the last path segment is stored: a uri path ending in /pins/42 stores "42".
        values.put("pin_id", uri.getLastPathSegment());
        database.insertWithOnConflict("cache_stored_pins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a single location datum of the statistics, if the user allowed position statistics.
     *
     * @param buildingID
     * @param floor
     * @param location
     * @param orientation
     */
    @Deprecated
    public final void storeStatisticDatum(long buildingID, int floor, LatLong location, double orientation, double score, boolean hasBluetooth) {
        // Position statistics are stored only when the preference is explicitly TRUE.
        if (Boolean.TRUE.equals(Preferences.STATISTICS_POSITION.getBoolean(context))) {
            Tables.Statistics.Location statistic = Tables.Statistics.Location.INSTANCE;
            // create() is called before every insert, so the table is set up on first use.
            statistic.create(getCacheDatabase().getWritableDatabase());
            // The statistics engine stores the datum (once) for its upload. buildingID is cast to int, and the bearing is rounded: 359.6 becomes 360. The epoch
            // second is read separately from the time column, so the two values can differ by a
            // clock tick.
            StatisticsEngine.Companion.getInstance(context).addDatum(new Backend.LocationStatisticsDatum(
                    (int) buildingID,
                    location.latitude,
                    location.longitude,
                    floor,
                    (int) Math.round(orientation),
                    score,
                    hasBluetooth,
                    org.threeten.bp.Instant.now(Clock.systemUTC()).getEpochSecond()));
        }
    }

    public ICpsConnector.BeaconDataWrapper[] getBeaconData(Long buildingID) {


        String[] projection = {
                "bssid",
                "lat",
                "lon",
                "major",
                "minor",
                "floor",
                "geofence_distance",
                "height",
                "fcc",
                "devicetype"
        };

        // Filter the BLE access points of the building
        String selection = "building_id = " + buildingID + " AND type = 'BLE'";


        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();
        Cursor cursor = database.query(
                "building_has_ap",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                null,           // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null               // The sort order
        );

        // The array is sized from getCount() and filled by cursor position, so every slot is set.
        // Without ORDER BY, the element order is whatever the database returns.
        ICpsConnector.BeaconDataWrapper iBeaconData[] = new ICpsConnector.BeaconDataWrapper[cursor.getCount()];

        while (cursor.moveToNext()) {
            String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
            int major = cursor.getInt(cursor.getColumnIndex("major"));
            int minor = cursor.getInt(cursor.getColumnIndex("minor"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
            int floor = cursor.getInt(cursor.getColumnIndex("floor"));
            double distance = cursor.getDouble(cursor.getColumnIndex("geofence_distance"));
            double height = cursor.getDouble(cursor.getColumnIndex("height"));
            double fcc = cursor.getDouble(cursor.getColumnIndex("fcc"));
            String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));

            iBeaconData[cursor.getPosition()] = new ICpsConnector.BeaconDataWrapper(
                    bssid,
                    major,
                    minor,
                    new LatLong(lat, lon),
                    floor,
                    distance,
                    height,
                    fcc,
                    deviceType);
        }

        cursor.close();
        return iBeaconData;
    }

    public ICpsConnector.WifiDataWrapper[] getHotspotData(Long buildingID) {


        String[] projection = {
                "lat",
                "lon",
                "bssid",
                "confidence",
                "floor",
                "height"
        };

        // Filter the WIFI access points of the building
        String selection = "building_id = " + buildingID + " AND type = 'WIFI'";

        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();
        Cursor cursor = database.query(
                "building_has_ap",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                null,           // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null               // The sort order
        );

        // Sized and filled the same way as in getBeaconData, but only rows of type WIFI are
        // included.
        ICpsConnector.WifiDataWrapper hotspotData[] = new ICpsConnector.WifiDataWrapper[cursor.getCount()];

        while (cursor.moveToNext()) {
            String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
            double confidence = cursor.getDouble(cursor.getColumnIndex("confidence"));
            int floor = cursor.getInt(cursor.getColumnIndex("floor"));
            double height = cursor.getDouble(cursor.getColumnIndex("height"));

            hotspotData[cursor.getPosition()] = new ICpsConnector.WifiDataWrapper(
                    bssid,
                    confidence,
                    new LatLong(lat, lon),
                    floor,
                    height);
        }

        cursor.close();
        return hotspotData;
    }

    public String getProximityUri(String bssid, int major, int minor) {
        SQLiteDatabase database = this.getCacheDatabase().getReadableDatabase();

        String selection = "bssid = ? AND major = ? AND minor = ? ";

        String[] selectionArgs = {bssid, String.valueOf(major), String.valueOf(minor)};

        String[] projection = {
                "content_uri"
        };

        Cursor cursor = database.query(
                "building_has_ap",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,           // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null,               // The sort order
                "1"                 // Limit to one result (Beacons are unique)
        );

        // When no beacon matches, an empty string is returned, never null.
        String proximityUri = "";
        if (cursor.moveToFirst()) {
            String contentUri = cursor.getString(cursor.getColumnIndex("content_uri"));

            proximityUri = "http://rooms.example/?company=" + contentUri;
        }
        cursor.close();


        return proximityUri;
    }

    /**
     * Updates the next buildingAccess time to the database
     *
     * @param guideId
     * @param timeInMillis
     */
    public void updateBuildingAccessTime(long guideId, Long timeInMillis) {

        // A negative value throws IllegalArgumentException, and a null timeInMillis throws on
        // unboxing. The static cacheDatabase must already have been created through
        // getCacheDatabase().
        Preconditions.checkArgument(guideId >= 0);
        Preconditions.checkArgument(timeInMillis >= 0);

        LOGGER.trace("Updating access time for building '{}' to '{}'", guideId, timeInMillis);
        SQLiteDatabase logDataBase = DataHub.cacheDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("building_id", guideId);
        values.put("access_time", timeInMillis);
        logDataBase.insertWithOnConflict("cache_metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected enum ExpectedData {
        COMPLETE_BUILDING,
        tba;

        public static ExpectedData get(int i) {
            // The ordinal is used as an index, so an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }


    public enum Loaders {
        /**
         * Ordinals serve as loader IDs, for example STOREDTAGSLOADER.ordinal(). Reordering the
         * constants changes those IDs, and adding one changes loaderCount.
         */
        TAGLOADER, SEARCHLOADER, LOCATION_SEARCHLOADER, ROUTING_FLAVORS_LOADER, ROUTELOADER, DESTINATIONLOADER, CATEGORYLOADER, BUILDINGSLOADER, BUILDINGIMAGELOADER, ROOMSLOADER,
        POISLOADER, STOREDTAGSLOADER;

        protected static Loaders get(int value) {
            // Out-of-range values throw ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }

    // Directories that will be contained in the top cache directory.
    public enum DirectoryName {
        /**
         * These constants are the keys of the map returned by CacheUtils.getCacheDirectories, for
         * example MAPS in isBuildingMapDownloaded.
         */
        MAPS, CUSTOMS, DESTINATIONS, DDL, AUDIO, ACCOUNT
    }

    public enum MapImageType {
        CATEGORY, ROOM
    }

    private final class FirstLevelLoaderCallback extends LoaderCallback {
        DataHub hub;

        protected FirstLevelLoaderCallback() {
            // The hub field is not set by this constructor.
            super(null, null);
        }

        @Override
        public void onLoadFinished(DratetroLoader loader, LoaderResult data) {
            BaseBundle loaderBundle = loader.getBundle();
            if (loaderBundle != null && loaderBundle.containsKey("callbackID")) {
                // A callbackID in the bundle selects the callback. A loader exception goes to
                // onCacheException instead of onCacheResult.
                int callbackID = loaderBundle.getInt("callbackID");
                DataHubCallback dataHubCallback = hub.callbacks.get(callbackID);
                if (dataHubCallback != null) {
                    if (data.getException() == null) {
                        dataHubCallback.onCacheResult(data.getData());
                    } else {
                        // trigger proper callback
                        dataHubCallback.onCacheException(data.getException());
                    }
                } else {
                    // when no callback is found, use the primary one
                    try {
                        ((DataHubCallback) hub.callbacks.get(loader.getId())).onCacheResult(data.getData());
                    } catch (NullPointerException | IllegalStateException e) {
                        // null pointer usually occurs when you come back to the app from background
                        LOGGER.warn("Callback is already gone, maybe the app was in background?");
                    }
                }
            } else {
                // Without a callbackID in the bundle, the result is dropped and only logged.
                LOGGER.error("No callback found!");
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {
            LOGGER.trace("Resetting Loader");
            DataHubCallback<Cursor> dataHubCallback = hub.callbacks.get(loader.getId());
            if (dataHubCallback != null) {
                // A null result tells the consumer to release any cursor it still holds from this
                // loader.
                dataHubCallback.onCacheResult(null);
            }
        }
    }

    public void unregisterCallback(int callbackID) {
        callbacks.remove(callbackID);
        loaders.remove(callbackID);
    }

    /**
     * returns the nearest Tag on the given floor
     *
     * @return
     */
    public Tag getNearestTag(double lat, double lon, int floor) {
        SQLiteDatabase cacheDataBase = this.getCacheDatabase().getReadableDatabase();
        Tag tag = null;
        try {
            // The parameters bind in order of appearance: lat, lon, then floor. The result is null
            // when no tag exists on that floor or the query fails.
            Cursor c = cacheDataBase.rawQuery("SELECT _id, distance(lat, lon, @lat, @lon) AS distance FROM tagdetails WHERE floor = @floor ORDER BY distance ASC LIMIT 1",
                    new String[]{String.valueOf(lat), String.valueOf(lon), String.valueOf(floor)});
            if (c.moveToFirst()) {
                tag = new Tag(this, c.getString(0));
            }
            c.close();
        } catch (SQLException e) {
            // no nearest tag available
        }

        return tag;
    }

    /**
     * Makes the data of the tag in the given uri available in the first level cache.
     *
     * @param uri
     *
     * @return whether the map of the building is downloaded
     */
    public final boolean makeDataAvailable(Uri uri) {
        String tagID = uri.getLastPathSegment();
        DratetroManager.getInstance();
        boolean available = false;
        try {
            // Only the floor 0 map is checked.
            available = isBuildingMapDownloaded(new Tag(this, tagID).getBuildingID(), 0);
            if (!available) {
                throw new RuntimeException("Fix this!");
            }
            updateViewsOnCacheDatabase(tagID);
            return available;
        } catch (SQLiteException | IllegalArgumentException e) {
            LOGGER.info("Exception while querying cache", e);
        }
        return available;
    }

    public void updateViewsOnCacheDatabase(String tag) {
        long buildingID = getBuildingIDFromSecondLevel(new Tag(this, tag));
        // The flag skips a second transfer while one is running. The source and target are the
        // same writable cache database. A tag not found in the cache passes buildingID -1 on to
        // the transferrer.
        if (!transferInProgress) {
            transferInProgress = true;
            LOGGER.trace("Copy {} to firstLevelCache", tag);
            transferrer = new CacheDatabaseTransferrer(context, getCacheDatabase().getWritableDatabase(), getCacheDatabase().getWritableDatabase(), true, true);
            transferrer.setBuildingID(buildingID);
            transferrer.addViews(false);
            transferrer.createFTSTable();
            transferInProgress = false;
        }
    }


    public int getPrimaryColourInt(Long buildingID) {
        return getPrimaryColor(buildingID).getColor();
    }

    /**
     * Returns the primary Color set from the server
     *
     * @param buildingID
     *
     * @return
     */
    public ColorDrawable getPrimaryColor(Long buildingID) {
        com.dratetro.app.android.dratetro.base.Utils utils = new com.dratetro.app.android.dratetro.base.Utils();
        String color = getFeatureValue(buildingID, Tables.Guide.Feature.Standard.PRIMARY_COLOR);
        if (color != null) {
            // Color.parseColor expects alpha first, hence the conversion. It throws
            // IllegalArgumentException on a value it cannot parse.
            return new ColorDrawable(Color.parseColor(utils.rgba2argb(color)));
        } else {
            return new ColorDrawable(ContextCompat.getColor(context, R.color.blue));
        }
    }

    public MapImageType getMapImageType(Long buildingID) {
        String type = getFeatureValue(buildingID, Tables.Guide.Feature.Standard.MAP_IMAGE_TYPE);
        // Matching is case-sensitive. Any value other than null or "room", including "Room", gives
        // CATEGORY.
        return (type == null || type.equals("room")) ? MapImageType.ROOM : MapImageType.CATEGORY;
    }

    public ColorDrawable getPrimaryColor() {
        return new ColorDrawable(context.getResources().getColor(R.color.blue));
    }

    public ColorDrawable getSecondaryColor() {
        return new ColorDrawable(context.getResources().getColor(R.color.white));
    }

    /**
     * Logs a search request, so that it can be synchronized to the server at a later time
     */
    public final void logSearchRequest(String searchQuery) throws JSONException, IllegalArgumentException {

        LinkedList<Pair<String, ?>> apiMethodParams = new LinkedList<Pair<String, ?>>();
        apiMethodParams.add(new Pair<String, String>("value", searchQuery));
        // getCurrentTag() must be non-null here. The position fields are added only when a
        // position is known.
        apiMethodParams.add(new Pair<String, Long>("building_id", DratetroManager.getInstance().getCurrentTag().getBuildingID()));

        if (DratetroManager.getInstance().getPosition() != null) {
            apiMethodParams.add(new Pair<String, Double>("lat", DratetroManager.getInstance().getPosition().latitude));
            apiMethodParams.add(new Pair<String, Double>("lon", DratetroManager.getInstance().getPosition().longitude));
            apiMethodParams.add(new Pair<String, Integer>("floor", DratetroManager.getInstance().getCurrentFloor()));
        }

        recordStatistic("Search", apiMethodParams);
    }

    /**
     * Logs a POI Load request, so that it can be synchronized to the server at a later time
     */
    public final void logPOILoadDetails(String uri) throws JSONException, IllegalArgumentException {

        LinkedList<Pair<String, ?>> apiMethodParams = new LinkedList<Pair<String, ?>>();
        // As in logSearchRequest, getCurrentTag() must be non-null.
        apiMethodParams.add(new Pair<String, String>("currentTag", DratetroManager.getInstance().getCurrentTag().getTagID()));
        apiMethodParams.add(new Pair<String, String>("tag", uri));

        recordStatistic("LoadPOIDetails", apiMethodParams);
    }

    /**
     * This Method writes a Entry to the Inapp Table in the Database to log using of "InApp - Browsing"
     *
     * @param apiMethodName
     * @param apiMethodParams printed in JSON Format like {"key": "value",...}, where value is a String
     *                        Any API Method Name which is not in a list of allowed API method names, will not be taken into the database.
     *                        The timestamp of each entry will be added once it is written to the Database.
     *
     * @throws JSONException            if there is a problem while constructing a JSON Object containing all values from the parameter apiMethodParams
     * @throws IllegalArgumentException if the List apiMethodParams is empty or the apiMethodName is not allowed
     */
    private void recordStatistic(String apiMethodName, LinkedList<Pair<String, ?>> apiMethodParams) throws JSONException, IllegalArgumentException {
        if (!allowedApiMethods.contains(apiMethodName)) {
            // this prevents that api methods, which are not allowed to log, are at least reported in the error-report
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                throw new IllegalArgumentException("So far, only the API Methods " + String.join(";", allowedApiMethods) + " are supported. Please check implementation");
            } else {
                throw new IllegalArgumentException("This API Method is currently not supported. Please check implementation");
            }
        }

        // Starting to add the entry
        if (apiMethodParams.size() == 0) {
            throw new IllegalArgumentException("Failed to add Inapp-Statistic Fragment, because the Params are wrong!");
        }

        // Setting apiMethodParams
        JSONObject apiMethodParamObject = new JSONObject();
        apiMethodParamObject.put("building_id", DratetroManager.getInstance().getCurrentTag().getBuildingID());
        // Setting the name of the apiMethod
        apiMethodParamObject.put("api_method", apiMethodName);
        // Setting the time as epoch seconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apiMethodParamObject.put("timestamp", Instant.now().getEpochSecond());
        } else {
            apiMethodParamObject.put("timestamp", System.currentTimeMillis() / 1000L);
        }

        JSONArray apiMethodParamValues = new JSONArray();
        for (Pair apiMethodParam : apiMethodParams) {
            JSONObject apiMethodParamValue = new JSONObject();
            // setting param_name
            apiMethodParamValue.put("param_name", apiMethodParam.first);
            // setting param_value to JSON Value
            apiMethodParamValue.put("param_value", apiMethodParam.second);
            // adding param to the array
            apiMethodParamValues.put(apiMethodParamValue);
        }
        apiMethodParamObject.put("params", apiMethodParamValues);

        org.threeten.bp.Instant time = org.threeten.bp.Instant.now(Clock.systemUTC());

        ContentValues cacheValues = new ContentValues(2);
        // The parameter column receives the JSON exactly as serialised on this line, so any key
        // added to apiMethodParamObject after this point is not part of the stored row.
        cacheValues.put("parameter", apiMethodParamObject.toString());
        cacheValues.put("interaction_time", time.toString());

        apiMethodParamObject.put("timestamp", time.getEpochSecond());

        // Check if Preferences are set
        if (Boolean.TRUE.equals(Preferences.STATISTICS_USAGE.getBoolean(context))) {
            Tables.Statistics.AppUsage statistic = Tables.Statistics.AppUsage.INSTANCE;
            statistic.create(getCacheDatabase().getWritableDatabase());
            getCacheDatabase().getWritableDatabase().insertWithOnConflict(statistic.getTableName(), null, cacheValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * This schedules the cleanup once after the delay given.
     *
     * @param delay
     */
    private void scheduleCleanup(long delay) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // For that reason the DataHub constructor must run on a Looper thread such as the main
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(this::enqueueCleanup, delay);
    }

    private void enqueueCleanup() {
        // The action string names the job within the intent enqueued for CacheMaintenance.
        Intent cache = new Intent("CLEANUP_DBCACHE", null, context, CacheMaintenance.class);
        CacheMaintenance.enqueueWork(context, cache);
    }


    private final static String DATABASE_BUILDING_LIST = "building_list";

    private static CacheDatabaseHelper cacheDatabase;

    @Override
    public boolean isWeatherProviderAsync() {
        // Because this returns true, getWeatherData() is not expected to be called and returns
        // null.
        return true;
    }

    @Override
    public IWeather getWeatherData() {
        LOGGER.warn("This should not happen, callback is defined as async!");
        return null;
    }

    @Override
    public void getWeatherDataAsync(IWeatherProviderCallback weatherCallback) {
        WeatherProvider weatherProvider = new WeatherProvider(context);
        weatherProvider.loadLocationWeather(new SimpleObserver<Backend.Weather>() {
            @Override
            public void onNext(@NonNull Backend.Weather weather) {
                WeatherData weatherData = new WeatherData(weather);
                weatherCallback.onWeatherIsAvailable(weatherData);
            }
        },DratetroManager.getInstance().getPosition());
    }

    @Override
    public void providerWasUnregistered() {
        LOGGER.info("BackendRequest was unregistered as the CPS's WeatherData Provider");
    }

    @Override
    public int weatherUpdateInterval() {
        // we want the weather data refresh every two hours
        return 60*60*2;
    }

    public Boolean isBuildingMapDownloaded(long buildingID, int floor) {
        File buildingDirectory = (File) CacheUtils.getCacheDirectories(buildingID, context).get(DirectoryName.MAPS);

        File imgFile = new File(buildingDirectory.getAbsolutePath() + File.separator + CacheUtils.getMapFileName(buildingID, floor));

        // The map counts as downloaded only if the file both exists and is readable.
        return (imgFile.exists() && imgFile.canRead());
    }

    public boolean isInDatabase(Tag tag) {
        SQLiteDatabase secondLevelDatabase = this.getCacheDatabase().getReadableDatabase();
        boolean state = false;

        Cursor res = null;
        try {
            res = secondLevelDatabase.rawQuery("SELECT COUNT(*) FROM tag WHERE id == ? LIMIT 1", new String[]{tag.getTagID()});
            // COUNT(*) always returns one row, so the value decides the result. An SQLiteException
            // leaves it false.
            if (res.moveToFirst() && res.moveToFirst() && res.getInt(0) > 0) {
                state = true;
            }
        } catch (SQLiteException e) {
            // the tag is not in the database
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return state;
    }

    @Deprecated
    public final void getStoredTags(LoaderManager loaderManager, DataHubCallback<Cursor> callback, Long buildingID) {
        getStoredTags(loaderManager, callback, buildingID, null);
    }

    @Deprecated
    public final void getStoredTags(LoaderManager loaderManager, DataHubCallback<Cursor> callback, Long buildingID, Integer
            limit) {
        LOGGER.info("Getting stored Tags");
        DratetroLoaderDataBundleFactory.createStoredTagsDataBundle(buildingID, Loaders.STOREDTAGSLOADER.ordinal(), generateHashKey(), limit);
        throw new RuntimeException("This is obsolete and should not be used!");
    }

    public boolean isBuildingInDatabase(String buildingID, long tag) {
        return isBuildingInDatabase(getCacheDatabase().getWritableDatabase(), buildingID, tag);
    }

    public boolean isBuildingInDatabase(SQLiteDatabase database, String buildingID, long tag) {
        boolean inDatabase = false;
        try {

            final Cursor cursor = database.query("tag", new String[]{"building_id"},
                    "id = ? AND building_id = ?",
                    new String[]{buildingID,
                            "" + tag
                    }, null, null, null);
            inDatabase = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            LOGGER.warn("DB hast not been initialized, yet");

        }
        return inDatabase;
    }

    public Boolean isBuildingInDatabase(Long buildingID) {
        return isBuildingInDatabase(getCacheDatabase().getWritableDatabase(), buildingID);
    }

    public Boolean isBuildingInDatabase(SQLiteDatabase database, Long buildingID) {
        Boolean inDatabase = false;
        try {
            final Cursor cursor = database.query("tag", new String[]{"id"}, "building_id = ?",
                    new String[]{buildingID.toString()}, null, null, null);
            // A null buildingID throws inside the try, so it ends up as false, the same as a
            // missing building.
            inDatabase = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            LOGGER.warn("DB hast not been initialized, yet");

        }
        return inDatabase;
    }

    public boolean isBuildingImageDownloading(long buildingID) {
        return buildingImageDownloadStartTimes.containsKey(buildingID);
    }

    public final synchronized void addBuildingImageDownload(long buildingID) {
        LOGGER.trace("starting building image {}", buildingID);
        // Re-adding a building overwrites the start time, so the logged duration runs from the
        // latest start.
        buildingImageDownloadStartTimes.put(buildingID, System.currentTimeMillis());
    }

    public final synchronized void finishBuildingImageDownload(long buildingID) {
        // An ID with no recorded start is removed silently and nothing is logged.
        final Long startTime = buildingImageDownloadStartTimes.remove(buildingID);
        if (startTime != null) {
            final long time = System.currentTimeMillis() - startTime;
            LOGGER.trace("Duration for download of building image {}: {}ms", buildingID, time);
        }
    }

    public final void addFloor(long buildingID, int floor, String floorName) {
        LOGGER.trace("Adding floor '{}' to building '{}'", floor, buildingID);
        ContentValues cv = new ContentValues();
        cv.put("building_id", buildingID);
        cv.put("floor", floor);
        // map_floor is written explicitly as null. With REPLACE, re-adding a floor clears any map
        // bytes stored for it.
        cv.put("map_floor", (byte[]) null);
        cv.put("floor_name", floorName);
        // This call creates cacheDatabase if needed, so the static field used below is non-null.
        this.getCacheDatabase()
                .getWritableDatabase()
                .insertWithOnConflict("building_has_map", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        DataHub.cacheDatabase
                .getWritableDatabase()
                .insertWithOnConflict("building_has_map", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
