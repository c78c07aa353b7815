/*
 * Handles intents in the background by reading batches of location rows from the cache database
 * and turning them into a JSON array paired with their row ids. Each batch is handed to
 * uploadStatistics, with the user token and the building id taken from the manager singleton. When
 * the user preference asks for WiFi, the intent is dropped unless WiFi is enabled and connected. A
 * static scheduler, shared by startRepeatedly and startOnceMore, repeatedly sets alarms at random
 * intervals; startOnceMore shuts it down before setting a single alarm.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Clock;
import org.threeten.bp.Instant;

/**
 * Collects pending location statistics from the cache database and schedules their upload.
 */
public class UploadStatisticsService extends IntentService {

    /**
     * Shared by both static starters; startRepeatedly recreates it once it is null or shut down.
     */
    private static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(2);

    private final ScheduledExecutorService workerPool = new ScheduledThreadPoolExecutor(3);

    /**
     * The three extra keys below are read by onHandleIntent.
     */
    protected static final String XTRA_TERMINATE_AFTERWARDS = "XTRA_TERMINATE_AFTERWARDS";
    protected static final String XTRA_SCHEDULE_TIME = "ScheduleTime";
    protected static final String XTRA_DRATETRO_FRAGMENT_SIZE = "fragment size";

    /**
     * This is obsolete and should not be used anymore.
     */
    private void uploadStatistics(final SQLiteDatabase db, final List<Integer> ids, final JSONArray jsonArray,
                                  final String userToken, final long buildingID)
    {
        throw new RuntimeException("This is obsolete and should not be used!");
    }

    public UploadStatisticsService() {
        super("UploadStatisticsService");
    }

    /**
     * Both returned lists hold the same rows in time order, with at most maxElemCount entries.
     * Every row the cursor visits gets its upload_time stamped, including rows whose JSON failed.
     */
    private Pair<List<Integer>, JSONArray> collectPendingLocations(SQLiteDatabase db, final int maxElemCount, final long scheduleTime) {
        final JSONArray statistics = new JSONArray();
        final List<Integer> deleteIDList = new ArrayList<>(maxElemCount);

        // Keeps rows with time at or before scheduleTime whose upload_time is NULL or at least an
        // hour old. Both columns hold ISO-8601 text, so they are compared with ISO-8601 text.
        String selection = "time <= ? AND (upload_time IS NULL OR upload_time <= ?)";
        // For example, a scheduleTime of 0 becomes "1970-01-01T00:00:00Z".
        String[] selectionArgs = new String[]{
                Instant.ofEpochSecond(scheduleTime).toString(),
                Instant.now(Clock.systemUTC()).minusSeconds(3600).toString()
        };

        // The first argument requests distinct rows, and the last sets the row limit; rows come
        // back ordered by time, oldest first.
        Cursor locationCursor = db.query(true,
                Tables.Statistics.Location.INSTANCE.getTableName(),
                null, // use all columns,
                selection,
                selectionArgs,
                null,
                null,
                "time",
                String.valueOf(maxElemCount));
        while(locationCursor.moveToNext()) {
            // getColumnIndexOrThrow raises IllegalArgumentException if the table lacks the column.
            final int id = locationCursor.getInt(locationCursor.getColumnIndexOrThrow("id"));
            final long guideId = locationCursor.getLong(locationCursor.getColumnIndexOrThrow("guide_id"));
            final int floor = locationCursor.getInt(locationCursor.getColumnIndexOrThrow("floor"));
            final double lat = locationCursor.getDouble(locationCursor.getColumnIndexOrThrow("latitude"));
            final double lon = locationCursor.getDouble(locationCursor.getColumnIndexOrThrow("longitude"));
            final double bearing = locationCursor.getDouble(locationCursor.getColumnIndexOrThrow("bearing"));
            final double accuracy = locationCursor.getDouble(locationCursor.getColumnIndexOrThrow("accuracy"));
            final int ble = locationCursor.getInt(locationCursor.getColumnIndexOrThrow("has_bluetooth"));
            final String timestamp = locationCursor.getString(locationCursor.getColumnIndexOrThrow("time"));

            JSONObject jsonStatFragment = new JSONObject();
            try {
                jsonStatFragment.put("bid", guideId);
                jsonStatFragment.put("floor", floor);
                jsonStatFragment.put("lat", lat);
                jsonStatFragment.put("lon", lon);
                jsonStatFragment.put("bearing", bearing);
                jsonStatFragment.put("inaccuracy", accuracy);
                jsonStatFragment.put("ble", ble);
                // The stored text time is sent as whole epoch seconds.
                jsonStatFragment.put("timestamp", Instants.parse(timestamp).getEpochSecond());
                statistics.put(jsonStatFragment);
                // The id is added only after every put has succeeded, so ids and array entries
                // stay paired by index.
                deleteIDList.add(id);
            } catch (JSONException e) {
                // the entry is skipped but still marked as uploaded below
            }

            String whereID = "id = ?";
            String[] whereArgs = new String[]{String.valueOf(id)};

            ContentValues values = new ContentValues();
            // This stamp keeps the row out of later queries for the next hour, because of the
            // selection above.
            values.put("upload_time", Instant.now(Clock.systemUTC()).toString());

            // The update runs on every visited row while the cursor is still open.
            db.update(Tables.Statistics.Location.INSTANCE.getTableName(), values, whereID, whereArgs);
        }

        locationCursor.close();

        return new Pair<List<Integer>, JSONArray>(deleteIDList, statistics);
    }

    /**
     * Shutting down the scheduler stops any further runs that startRepeatedly queued.
     */
    public static void startOnceMore(Context context) {
        if (scheduler != null) scheduler.shutdown();
        Alarm.Companion.setAlarm(context);
    }

    public static void startRepeatedly(final Context context) {
        // A shut-down scheduler cannot take tasks, so one left by startOnceMore is replaced here.
        if (scheduler == null || scheduler.isShutdown())
            scheduler = new ScheduledThreadPoolExecutor(2);

        // Each call adds one more task: the first run comes after 180 seconds, and each later run
        // 90 seconds after the previous one ends.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Math.random() lies in [0, 1), so this lies in [300, 2700); for example, 0.5
                // gives 0.5*2400+300 = 1500.
                double fiveToFortyFive_min = Math.random() * 40.0 * 60.0 + 300.0;
                // The cast truncates, so 1500.9 becomes 1500.
                long alarmInterval = (long) fiveToFortyFive_min;
                Alarm.setAlarm(context, alarmInterval);
            }
        }, 3 * 60, 90, TimeUnit.SECONDS);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // WiFi is not required unless the user has turned this preference on.
        final boolean uploadOnlyInWiFi = prefs.getBoolean("pref_key_statistics_over_wifi", false);

        if (uploadOnlyInWiFi) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            // This checks that WiFi is switched on and connected to a network. A null manager
            // does not block the upload.
            if (wifiManager != null && (!wifiManager.isWifiEnabled()
                    || wifiManager.getConnectionInfo() == null
                    || wifiManager.getConnectionInfo().getNetworkId() == -1))
                return;
        }

        // Without the extra, a batch holds at most 1000 rows.
        final int maxElemCount = intent.getIntExtra(XTRA_DRATETRO_FRAGMENT_SIZE, 1000);
        // The default is the current time in epoch seconds, which is the unit
        // collectPendingLocations passes to Instant.ofEpochSecond.
        final long scheduleTime = intent.getLongExtra(XTRA_SCHEDULE_TIME, System.currentTimeMillis() / 1000);

        SQLiteDatabase db = DataHub.getDataHub(getBaseContext()).getCacheDatabase().getWritableDatabase();
        Pair<List<Integer>, JSONArray> results = collectPendingLocations(db, maxElemCount, scheduleTime);
        final List<Integer> ids = results.first;
        final JSONArray jsonArray = results.second;
        // Returns when no row produced JSON; any rows visited have already been stamped.
        if (jsonArray == null || jsonArray.length() <= 0) return;

        final DratetroManager dratetroManager = DratetroManager.getInstance();
        uploadStatistics(db, ids, jsonArray, dratetroManager.getUserToken(),
                dratetroManager.getCurrentTag().getBuildingID());

        // When the extra is true, the service ends its own process once the batch has been
        // handled.
        if (intent.getBooleanExtra(XTRA_TERMINATE_AFTERWARDS, false)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.runFinalization();
            System.exit(0);
        }
    }
}
