package com.dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker;
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine;
import com.dratetro.start.RunningApp;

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
import java.util.List;

/** J17 logs and crash reports, J18 background work, from the start against the stand-in server. */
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
     * J17: JavaScript's log lines reach the app log and logT a toast; sendLog files one GitLab issue with the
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
     * J18: after boot the guide-nearby work is scheduled, the opened guide's cache maintenance too; a
     * scheduled guide-list download runs; a scheduled download of an unknown tag does not succeed.
     */
    @Test
    public void backgroundWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager work = WorkManager.getInstance(context);
        app.run("broadcast android.intent.action.BOOT_COMPLETED");
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        List<WorkInfo> nearby = work.getWorkInfosForUniqueWork("my-unique-name").get();
        assertEquals(WorkInfo.State.ENQUEUED, nearby.get(0).getState());
        List<WorkInfo> maintenance = work.getWorkInfosForUniqueWork("CacheMaintenanceEngine").get();
        assertEquals(WorkInfo.State.ENQUEUED, maintenance.get(0).getState());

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
}
