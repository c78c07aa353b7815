/*
 * Tests campaign lookups, location- and beacon-fired campaign notifications and reminder alarms in
 * an app run under Robolectric. The mock server starts once for the class; before each test a
 * fresh RunningApp starts the core and opens guide tag DEMO0001. Commands go in as text lines
 * through app.run. The returned JSON is checked by substring, and the app's output lines
 * (notifications, toasts) are checked with app.got. Reminders are checked through Robolectric's
 * shadow AlarmManager and NotificationManager, so no real time has to pass.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dratetro.start.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;

/** Campaigns and time-based reminders, from the start, on the sample guide's campaigns. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and run once, before any per-test setup, so every test in the class shares one
        // server.
        RunningApp.server();
    }

    @Before
    public void openSampleGuide() throws Exception {
        app = RunningApp.start(null);
        // The core has to be started before openGuide can resolve a tag.
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
        app.run("DratetroCore.openGuide \"DEMO0001\"");
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    /** News, info and time-based campaigns, each once; the welcome campaign's gallery; an unknown campaign has none. */
    @Test
    public void campaignListsAndGalleries() throws Exception {
        // The expected audio path uses escaped slashes ("\/") because that is how the returned
        // JSON writes them.
        String news = app.run("DratetroCore.getNews 1 \"2024-01-01T00:00:00Z\" \"2099-01-01T00:00:00Z\" false").getJson();
        assertTrue(news, news.contains("\"campaignId\":3") && news.contains("\"name\":\"Morning lecture\"") && news.contains("\"repeat\":\"day\"")
                && news.contains("\\/content\\/audio\\/lecture.wav\""));
        // House rules is listed by getInfo but not by getNews, so the two lists are kept apart.
        assertFalse(news, news.contains("House rules"));
        assertTrue(app.run("DratetroCore.getInfo 1 false").getJson().contains("\"name\":\"House rules\""));
        // A window without campaigns leaves the cached campaigns outside it.
        app.run("DratetroCore.getNews 1 \"2020-01-01T00:00:00Z\" \"2020-12-31T00:00:00Z\" true");
        assertTrue(app.run("DratetroCore.getInfo 1 false").getJson().contains("\"name\":\"House rules\""));
        // A tag with a time-based campaign yields its trigger (31 for DEMO0006); a tag without one
        // yields an empty array rather than a rejection.
        assertTrue(app.run("DratetroCore.hasTimeCampaign \"DEMO0006\"").getJson().contains("\"triggerId\":31"));
        assertEquals("[]", app.run("DratetroCore.hasTimeCampaign \"DEMO0002\"").getJson());
        String all = app.run("DratetroCore.getAllTimebasedCampaigns 1 false").getJson();
        // Counts occurrences of the key: n matches split the string into n + 1 parts, so two
        // campaigns give 3 parts, minus 1, which is 2.
        assertEquals(all, 2, all.split("\"campaignId\":").length - 1);
        assertTrue(app.run("DratetroCore.loadCampaignGalleries 1").getJson().contains("\"title\":\"Front desk\""));
        // An unknown campaign id resolves with an empty array, not a rejection.
        assertEquals("[]", app.run("DratetroCore.loadCampaignGalleries 99").getJson());
    }

    /** The reception's beacon and the cafe's area fire their campaigns' notifications; outside the area and at the cafe's beacon none. */
    @Test
    public void beaconAndAreaCampaignsNotify() throws Exception {
        // This first fix lies outside the cafe's area, so no notification of any kind may appear.
        app.run("gps 51.96015 7.6263 5");   // the reception, outside the cafe's area
        app.run("wait 3500");
        assertFalse(app.lines().toString(), app.got("notification"));
        app.run("gps 51.95985 7.6266 5");   // the cafe
        app.run("wait 3500");
        // A notification line reads "title | body".
        assertTrue(app.lines().toString(), app.got("notification Coffee break | Sunny day? Have an iced coffee at the cafe."));

        // Per RoutingJobsTest's notes, beacon minor 2 is the cafe's beacon, which must not fire
        // the welcome campaign; minor 1 (the reception) must.
        app.run("beacon 6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d 100 2 -50");
        app.run("wait 2000");
        assertFalse(app.lines().toString(), app.got("notification Welcome"));
        app.run("beacon 6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d 100 1 -50");
        app.run("wait 2000");
        assertTrue(app.lines().toString(), app.got("notification Welcome | Welcome to the Sample Tower!"));
    }

    /** A reminder schedules its alarm; the alarm shows the notification, whose action unsubscribes; an unknown trigger schedules nothing. */
    @Test
    public void reminderAlarmNotifiesAndItsActionUnsubscribes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // An unknown trigger still resolves "true", so the empty alarm list below is the only sign
        // that nothing was scheduled.
        assertEquals("true", app.run("DratetroCore.subscribeToTimebasedCampaign 999").getJson());
        // The wait gives scheduling time to happen after the call resolves, before the alarms are
        // inspected.
        app.run("wait 500");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        assertEquals("true", app.run("DratetroCore.subscribeToTimebasedCampaign 31").getJson());
        app.run("wait 500");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time, read in UTC, is 08:45, fifteen minutes before the 9:00 start named in
        // the notification text.
        assertEquals(LocalTime.of(8, 45), Instant.ofEpochMilli(alarm.getTriggerAtMs()).atOffset(ZoneOffset.UTC).toLocalTime());
        assertTrue(app.run("DratetroCore.getAllTimebasedCampaigns 1 true").getJson().contains("\"enabled\":true"));

        // fireAlarm delivers the alarm's intent at once, as if the trigger time had come.
        alarms.fireAlarm(alarm);
        app.run("wait 2000");
        assertTrue(app.lines().toString(), app.got("notification Morning lecture | The morning lecture starts at 9:00"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the trigger id, 31.
        Notification reminder = shadowOf(notifications).getNotification(31);
        // Sending the first action's PendingIntent does what tapping the action button would do.
        reminder.actions[0].actionIntent.send();
        app.run("wait 500");
        assertTrue(app.lines().toString(), app.got("toast Unsubscribed Campaign with Trigger 31"));
        // Unsubscribing through the action removes the alarm and the notification, and it empties
        // the enabled list.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(app.run("DratetroCore.getAllTimebasedCampaigns 1 true").getJson().equals("[]"));

        app.run("DratetroCore.subscribeToTimebasedCampaign 31");
        app.run("wait 500");
        // An explicit unsubscribe also resolves "true" and cancels the alarm that the
        // re-subscription set.
        assertEquals("true", app.run("DratetroCore.unsubscribeFromTimebasedCampaign 31").getJson());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
