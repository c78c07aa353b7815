package com.dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.start.RunningApp;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Logs and crash reports, and background work, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.server();
    }

    @Before
    public void startApp() throws Exception {
        app = RunningApp.start(null);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    private long shown(String start) {
        return app.lines().stream().filter(line -> line.startsWith(start)).count();
    }

    /** The ACRA issues on the GitLab stand-in, as JSON. */
    private static String gitLabIssues() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(RunningApp.server().gitLabBase() + "projects/165/issues?labels=ACRA").openConnection();
        connection.setRequestProperty("PRIVATE-TOKEN", RunningApp.server().gitLabToken());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * JavaScript's log lines reach the app log and logT a toast; sendLog files one GitLab issue with the
     * log attached and reopens it the second time; a GitLab error answer falls back to e-mail.
     */
    @Test
    public void logsAndCrashReports() throws Exception {
        app.run("DratetroCore.logD \"route drawn\" \"JS\"");
        app.run("DratetroCore.logE \"map failed\" \"JS\"");
        app.run("DratetroCore.logT \"Hello from JS\"");
        String log = new String(Files.readAllBytes(new File(((MainApplication) RuntimeEnvironment.getApplication()).getFileLoggerTree().getFileName(0)).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("D/JS: route drawn") && log.contains("E/JS: map failed"));
        assertEquals(1, shown("toast Hello from JS"));

        app.run("DratetroCore.sendLog");
        app.run("wait 3000");
        app.run("DratetroCore.sendLog");
        app.run("wait 3000");
        assertEquals(app.lines().toString(), 2, shown("toast Thank you for participating in β testing, your issue has been logged as #1"));
        String issues = gitLabIssues();
        assertEquals(issues, 1, issues.split("\"iid\":").length - 1);
        assertTrue(issues, issues.contains("\"state\":\"opened\"") && issues.contains("Log sent by the user") && issues.contains("Device log: [") && issues.contains("](/uploads/"));

        Field token = Class.forName("com.dratetro.GitLabIssueManagerKt").getDeclaredField("gitLabToken");
        token.setAccessible(true);
        token.set(null, "revoked");
        app.run("DratetroCore.sendLog");
        app.run("wait 3000");
        assertEquals(app.lines().toString(), 1, shown("toast Failed to log your issue directly"));
    }

    /**
     * After boot the guide-nearby work is scheduled and a beacon of the guide, seen by the background scan, gives
     * the guide-nearby notification; the opened guide's cache maintenance is scheduled; position statistics are stored
     * once per fix and the periodic upload, once due, sends them to the server; a scheduled guide-list download runs;
     * a scheduled download of an unknown tag does not succeed.
     */
    @Test
    public void backgroundWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager work = WorkManager.getInstance(context);
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("DratetroCore.writePreference \"statistics_wifi\" {\"value\":false}");   // uploads also over mobile data, as the device has
        app.run("DratetroCore.writePreference \"statistics_position\" {\"value\":true}");
        app.run("gps 51.96 7.6265 5");
        app.run("broadcast android.intent.action.BOOT_COMPLETED");
        List<WorkInfo> nearby = work.getWorkInfosForUniqueWork("my-unique-name").get();
        assertEquals(WorkInfo.State.ENQUEUED, nearby.get(0).getState());
        List<WorkInfo> maintenance = work.getWorkInfosForUniqueWork("CacheMaintenanceEngine").get();
        assertEquals(WorkInfo.State.ENQUEUED, maintenance.get(0).getState());
        app.run("wait 2000");
        app.run("beacon 6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d 100 1 -55");
        app.run("wait 3000");
        assertEquals(app.lines().toString(), 1, shown("notification Sample Tower is nearby"));

        // The upload runs 20 min after the start, for fixes older than 10 min: the stored fixes and the work's period move back
        SQLiteDatabase cache = DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase();
        cache.execSQL("UPDATE statistics_location SET time = ?", new Object[]{Instant.now().minusSeconds(1800).truncatedTo(ChronoUnit.MILLIS).toString()});
        WorkInfo upload = work.getWorkInfosForUniqueWork("StatisticsEngine").get().get(0);
        CompletableFuture.runAsync(() -> {   // WorkManager's database, off the main thread
            WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().setLastEnqueuedTime(upload.getId().toString(), System.currentTimeMillis() - 1800_000);
            WorkManagerImpl.getInstance(context).rescheduleEligibleWork();
        }).get();
        app.run("wait 3000");
        try (Cursor rows = cache.rawQuery("SELECT COUNT(*), COUNT(DISTINCT latitude || ' ' || longitude || ' ' || accuracy), COUNT(upload_time) FROM statistics_location", new String[0])) {
            rows.moveToFirst();
            assertTrue(rows.getInt(0) > 0);
            assertEquals(rows.getInt(0), rows.getInt(1));
            assertEquals(rows.getInt(0), rows.getInt(2));
        }

        String downloads = DownloadScheduleWorker.class.getName();
        DownloadScheduleWorker.Companion.enqueue(context, 0, new double[]{51.96, 7.6265});
        app.run("wait 2000");
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosByTag(downloads).get().get(0).getState());
        work.pruneWork();
        DownloadScheduleWorker.Companion.enqueue(context, "NOPE0000");
        app.run("wait 2000");
        WorkInfo unknown = work.getWorkInfosByTag(downloads).get().get(0);
        assertNotEquals(WorkInfo.State.SUCCEEDED, unknown.getState());
        assertTrue(unknown.toString(), unknown.getRunAttemptCount() > 0 || unknown.getState() == WorkInfo.State.FAILED);
    }

    /**
     * The server's weather at the guide, fetched as the guide opens, decides the weather constraints of
     * campaigns: of the cafe's two offers, the sunny day's is shown on the sample guide's sunny day, the rainy day's is not.
     */
    @Test
    public void weatherDecidesCampaigns() throws Exception {
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("gps 51.96 7.6265 5");
        app.run("wait 2000");
        app.run("gps 51.95985 7.6266 5");   // in the cafe
        app.run("wait 3000");
        assertTrue(app.lines().toString(), app.got("notification Coffee break | Sunny day?"));
        assertFalse(app.lines().toString(), app.got("notification Hot chocolate"));
    }
}
