package com.dratetro.app.android.dratetro.core.networking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Pair;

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

/**
 * Collects cached in app statistics for the upload to the backend.
 */
public class UploadInAppStatistics extends IntentService {
    private static final String logTag = UploadStatisticsService.class.getSimpleName();
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(3);
    // "Service stuff", starting intents
    private static ScheduledExecutorService sharedExecutor = new ScheduledThreadPoolExecutor(2);

    /**
     * Seconds since the epoch; only rows with an earlier or equal timestamp are uploaded.
     */
    protected static final String XTRA_SCHEDULE_TIME = "ScheduleTime";
    /**
     * Maximum rows per batch; defaults to 1000.
     */
    protected static final String XTRA_DRATETRO_FRAGMENT_SIZE = "fragment size";
    // Pass a value to terminate the Service on completion
    protected static final String XTRA_TERMINATE_AFTERWARDS = "XTRA_TERMINATE_AFTERWARDS";

    public UploadInAppStatistics() {
        super("UploadInAppStatistics");
    }

    /**
     * @param db          Database holding the cached statistics
     * @param idsToUpload IDs of the entries to upload
     * @param toPost      Statistics to upload
     * @param authToken   User token used for the upload
     * @throws RuntimeException always, because this function is now obsolete and must not be used any longer
     */
    private void uploadBatch(final SQLiteDatabase db, final List<Integer> idsToUpload, final JSONArray toPost, final String authToken) {
        throw new RuntimeException("This is obsolete and should not be used!");
    }

    /**
     * Load pending stats with the specified number of records and mark them as uploaded
     *
     * @param db           Database that holds a certain amount of InAppStats
     * @param currentCount Amount of records provided at once
     * @param scheduledTs  timestamp at which this upload was scheduled
     * @return Returns a pair of an (empty) ID list and the JSON array of the loaded stats
     * @throws JSONException if JSON object building has some problem
     */
    private Pair<List<Integer>, JSONArray> loadPendingStats(SQLiteDatabase db, final int currentCount, final long scheduledTs) throws JSONException {
        final JSONArray aggregated = new JSONArray();
        final List<Integer> idsToUpload = new ArrayList<>(currentCount);

        db.execSQL("CREATE TABLE IF NOT EXISTS inapp_stats_cache(_id INTEGER PRIMARY KEY AUTOINCREMENT, params TEXT,"
                + "timestamp INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, uploadedAt INTEGER)");

        // init query to read all stats which were not loaded up with limited number of records
        Cursor cCursor = db.query(
          true,
          "inapp_stats_cache",
          null,
          "timestamp <= " + scheduledTs + " AND (" +
            "uploadedAt IS NULL OR uploadedAt <= (STRFTIME('%s', DATETIME('now')) - 3600))",
          null,
          null,
          null,
          "timestamp",
          String.valueOf(currentCount)
        );

        // Collect the params of each row and mark the row as uploaded now
        while (cCursor.moveToNext()) {
            // The query returns distinct rows with timestamp ≤ scheduledTs that were never marked
            // or were marked over 3600 s ago. Rows come oldest first, at most currentCount of
            // them.
            int id = cCursor.getInt(cCursor.getColumnIndexOrThrow("_id"));
            String params = cCursor.getString(cCursor.getColumnIndexOrThrow("params"));
            // params must hold JSON object text. A JSONException aborts the loop, and rows already
            // marked stay marked.
            aggregated.put(new JSONObject(params));

            String[] updateWhere = new String[1];
            updateWhere[0] = String.valueOf(id);
            ContentValues values = new ContentValues();
            // Stored in seconds, the unit of STRFTIME('%s'), so the 3600-second retry window
            // compares like with like. Marking precedes any upload; rows become eligible again an
            // hour later.
            values.put("uploadedAt", System.currentTimeMillis() / 1000L);
            db.update(
              "inapp_stats_cache",
              values,
              "_id = ?",
              updateWhere
            );
        }

        cCursor.close();
        return new Pair<>(idsToUpload, aggregated);
    }

    /**
     * Stops the repeating scheduler and sets a single alarm. A later startRepeatedly builds a
     * fresh executor.
     */
    public static void startOnceMore(final Context context) {
        if (sharedExecutor != null)
            sharedExecutor.shutdown();
        Alarm.Companion.setAlarm(context);
    }

    /**
     * Repeatedly schedules alarms that start this service
     *
     * @param context Context used for setting the alarms
     */
    public static void startRepeatedly(final Context context) {
        // A shut-down executor rejects new tasks, so it is replaced.
        if (sharedExecutor == null || sharedExecutor.isShutdown())
            sharedExecutor = new ScheduledThreadPoolExecutor(2);

        // Randomly start services within given bounds
        sharedExecutor.scheduleWithFixedDelay(
          new Runnable() {
              @Override
              public void run() {
                  // Seconds from 300 to 2700, e.g. a random 0.5 gives 1200 + 300 = 1500.
                  Double delay = Math.random() * 40 * 60 /* Minutes * Seconds */;
                  delay += 5 * 60;
                  Alarm.setAlarm(context, delay.longValue());
              }
          },
          3 * 60,
          90,
          TimeUnit.SECONDS
        );
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Check Defaults and WLAN. Abort if waiting until connected to only WLAN
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_statistics_over_wifi", false)) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (wifiManager != null && !wifiManager.isWifiEnabled()) return;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()
                        || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) return;
            }
        }

        // number of entries to upload at a given time
        final int currentCount = intent.getIntExtra(XTRA_DRATETRO_FRAGMENT_SIZE, 1000);

        // Upload only those data that have timestamp in (-inf , scheduledTs]
        final long scheduledTs = intent.getLongExtra(XTRA_SCHEDULE_TIME, System.currentTimeMillis() / 1000L);

        // Nothing reaches the upload when no rows are pending; the process is not terminated then.
        SQLiteDatabase db = DataHub.getDataHub(getBaseContext()).getCacheDatabase().getWritableDatabase();
        try {
            Pair<List<Integer>, JSONArray> stats = loadPendingStats(db, currentCount, scheduledTs);
            List<Integer> idsToUpload = stats.first;
            JSONArray toUpload = stats.second;

            if (toUpload == null || toUpload.length() <= 0)
                return;

            uploadBatch(db, idsToUpload, toUpload, DratetroManager.getInstance().getUserToken());

            if (intent.getBooleanExtra(XTRA_TERMINATE_AFTERWARDS, false)) {
                // Ends the whole app process, not just this service.
                Process.killProcess(Process.myPid()); //hard stop the process
                System.runFinalization();
                System.exit(0);
            }

        } catch (JSONException e) {
            // Only JSON errors are caught; any other exception propagates.
            e.getMessage();
        }
    }
}
