// Part of the start command's runner (test scope), shared with the job tests: the app as the start
// command runs it. start() points the app's settings at one stand-in server on this machine, boots
// the app as Android does (its manifest's content providers, the Application, the launcher Activity),
// grants its permissions, attaches the JavaScript side of the React Native stand-in, and then runs
// the call lines that StartRunner documents, one at a time, each until its promise settles.
// Everything JavaScript gets is kept in lines() ("Module.method -> json", "... !! json",
// "event NAME json", "notification ...", "toast ...", "... failed: ...") and echoed if asked.
package com.dratetro.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.bririrex.DratetroMapviewPackage;
import com.bririrex.components.UserLocationController;
import com.dratetro.RNDratetroLifecycleController;
import com.dratetro.app.android.dratetro.core.AccessibilityEngine;
import com.dratetro.app.android.dratetro.core.CampaignEngine;
import com.dratetro.app.android.dratetro.core.CampaignProvider;
import com.dratetro.app.android.dratetro.core.DestinationsListProvider;
import com.dratetro.app.android.dratetro.core.GuideContentProvider;
import com.dratetro.app.android.dratetro.core.LocationProvider;
import com.dratetro.app.android.dratetro.core.RepeatingCampaignEngine;
import com.dratetro.app.android.dratetro.core.RouteEngine;
import com.dratetro.app.android.dratetro.core.SearchProvider;
import com.dratetro.app.android.dratetro.core.ShareProvider;
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.cps.Cps;
import com.dratetro.locationsharing.config.ClientConfiguration;
import com.dratetro.standin.StandInServer;
import com.facebook.react.jsbridge.JsBridge;
import com.facebook.react.jsbridge.JsPromise;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public final class RunningApp {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");
    private static StandInServer server;
    /** The Application an app of this test ran in: Robolectric keeps it, a new process creates its own. */
    private static Application process;
    private final PrintStream echo;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private ActivityController<? extends Activity> activity;
    private JsBridge bridge;
    /** React Native runs module methods on its native-modules thread, views on the main thread. */
    private final ExecutorService nativeModules = Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));
    private View lastView;
    /** The text of the last "answer" line, which the app's dialogs get (a guide's password). */
    private String answer;

    /** The stand-in server of this JVM, started once; the app's settings point at it. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
            pointAppAt(server);
        }
        return server;
    }

    /** The app's backend settings (MainApplication.setting), here the given stand-in server. */
    public static void pointAppAt(StandInServer server) {
        System.setProperty("dratetro.backend_uri", server.unifiedBase());
        System.setProperty("dratetro.backend_key", server.apiKey());
        System.setProperty("dratetro.backend_user", server.apiUser());
        System.setProperty("dratetro.backend_password", server.apiPassword());
        System.setProperty("dratetro.gitlab_api_uri", server.gitLabBase() + "projects/165/");
        System.setProperty("dratetro.gitlab_token", server.gitLabToken());
    }

    private RunningApp(PrintStream echo) {
        this.echo = echo;
    }

    /**
     * Boots the app (in this test's Robolectric process) against the stand-in server; echo may be null.
     * The server must run before Robolectric creates the Application (a test class's @BeforeClass
     * calls server()), and a test closes its app (@After) before Robolectric drops that process.
     */
    public static RunningApp start(PrintStream echo) throws Exception {
        server();
        forgetEarlierApps();
        RunningApp running = new RunningApp(echo);
        Application app = RuntimeEnvironment.getApplication();
        if (app == process) { Timber.uprootAll(); app.onCreate(); }   // a second start: the new process's Application starts the core anew
        process = app;
        startProviders(app);
        prepareDevice(app);
        if (Cps.INSTANCE != null) Cps.INSTANCE.shutdownCPS();   // left by an earlier app of this JVM: a new process has none
        running.activity = launch(app);
        running.bridge = JsBridge.attach(app, running.new Printer());
        running.settle(null, null);
        return running;
    }

    /** Ends the process as the system does: the Activity and the React host go, positioning stops. */
    public void close() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        activity.pause().stop().destroy();
        if (Cps.INSTANCE != null) Cps.INSTANCE.shutdownCPS(); // after the Activity, whose pause would start it again
        nativeModules.shutdownNow();
        forgetEarlierApps();
    }

    /**
     * Each test runs a new process of the app, but Robolectric keeps the JVM's statics: the app's singletons
     * of an earlier test (holding its Application, Activity, cache and jobs) go, as they would with the process.
     */
    private static void forgetEarlierApps() {
        ReflectionHelpers.setStaticField(DataHub.class, "instance", null);
        ReflectionHelpers.setStaticField(DataHub.class, "cacheDatabase", null);
        ReflectionHelpers.setStaticField(DratetroMapviewPackage.class, "embed2DMapviewManager", null);
        GuideContentProvider.Companion.setInstance(null);
        if (RNDratetroLifecycleController.Companion.getInstanceIfCreated() != null)   // its Activity callbacks go with the process
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(RNDratetroLifecycleController.Companion.getInstanceIfCreated());
        RNDratetroLifecycleController.Companion.setInstance(null);
        CampaignEngine.Companion.setInstance(null);
        CampaignProvider.Companion.setInstance(null);
        RepeatingCampaignEngine.Companion.setInstance(null);
        CacheMaintenanceEngine.Companion.setInstance(null);
        AccessibilityEngine.Companion.setInstance(null);
        ShareProvider.Companion.setInstance(null);
        ClientConfiguration.Companion.getJobs().clear();
        UserLocationController.Companion.setInstance(null);
        LocationProvider.Companion.setInstance(null);
        DestinationsListProvider.Companion.setInstance(null);
        SearchProvider.Companion.setInstance(null);
        RouteEngine.Companion.setInstance(null);
        RouteEngine.Companion.getMultiroute().clear(); // the routes of a process: a new one has none
        RouteEngine.Companion.getMultiRouteOfRouteNodes().clear();
    }

    public JsBridge bridge() {
        return bridge;
    }

    /** All that JavaScript got so far, one line each. */
    public List<String> lines() {
        return lines;
    }

    /** Whether one of those lines starts so. */
    public boolean got(String start) {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    /** Runs one call line until its promise settles; returns the promise of a module call, else null. */
    public JsPromise run(String line) throws Exception {
        line = line.trim();
        print("> " + line);
        try {
            Future<JsPromise> call = perform(line);
            settle(call, line.split("\\s+", 2)[0]);
            return call == null ? null : call.get();
        } catch (RuntimeException e) {
            print(line + " failed: " + e);
            return null;
        }
    }

    private void print(String line) {
        lines.add(line);
        if (echo != null) echo.println(line);
    }

    /**
     * The manifest's content providers, which Android starts with the app (here WorkManager's start-up);
     * Robolectric creates the Application only.
     */
    @SuppressWarnings("unchecked")
    public static void startProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo provider : info.providers)
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
    }

    /** Sensors the code reads, Bluetooth (LE) on, and the app's permissions granted. */
    private static void prepareDevice(Application app) throws Exception {
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(app).grantPermissions(permissions);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ORIENTATION}) {
            if (sensors.getDefaultSensor(type) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetooth != null) shadowOf(bluetooth).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The manifest's launcher Activity, started as the launcher does. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Application app) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        if (launcher == null) throw new IllegalStateException("The manifest names no launcher Activity");
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(type, intent.setClassName(app, type.getName())).setup();
    }

    /** Runs one line; returns the promise of a module call, if any. */
    private Future<JsPromise> perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        Context context = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "render":
                lastView = bridge.render(words[1], words.length > 2 ? words[2] : "{}");
                return null;
            case "props":
                if (lastView == null) throw new IllegalStateException("no view rendered");
                bridge.setProps(lastView, rest);
                return null;
            case "event":
                return nativeModules.submit(() -> { bridge.sendEvent(words[1], words.length > 2 ? words[2] : null); return null; });
            case "intent":
                // As Android delivers a link to the running singleTask Activity: paused, the new intent, resumed
                activity.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))).resume();
                return null;
            case "nfc":
                activity.pause().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcTag(rest))).resume();
                return null;
            case "broadcast":
                context.sendBroadcast(new Intent(words[1]).setPackage(context.getPackageName()));
                return null;
            case "services":
                runServices(context);
                return null;
            case "answer":
                answer = rest;
                return null;
            case "wait":
                pass(Long.parseLong(rest));
                return null;
            case "gps":
                gps(context, rest.split("\\s+"));
                return null;
            case "beacon":
                beacon(context, rest.split("\\s+"));
                return null;
            case "sensor":
                sensor(context, rest.split("\\s+"));
                return null;
            default:
                Matcher call = CALL.matcher(line);
                if (!call.matches()) throw new IllegalArgumentException("not a call, view, event or device line");
                return nativeModules.submit(() -> bridge.call(call.group(1), call.group(2), call.group(3)));
        }
    }

    /** A scanned NFC tag as the app's tags are written: the link's URI record, then the Android application record. */
    private static Tag nfcTag(String uri) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createUri(uri), NdefRecord.createApplicationRecord("com.dratetro.android")));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0L);
    }

    private static void gps(Context context, String[] values) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(values[0]));
        fix.setLongitude(Double.parseDouble(values[1]));
        fix.setAccuracy(values.length > 2 ? Float.parseFloat(values[2]) : 5f);
        fix.setAltitude(0);   // a GNSS fix carries altitude and speed
        fix.setSpeed(0f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** An iBeacon advertisement (Apple's manufacturer data: UUID, major, minor, power at 1 m). */
    private static void beacon(Context context, String[] values) throws PendingIntent.CanceledException {
        UUID uuid = UUID.fromString(values[0]);
        int rssi = Integer.parseInt(values[3]);
        byte[] advertisement = ByteBuffer.allocate(30)
                .put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 21})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) Integer.parseInt(values[1])).putShort((short) Integer.parseInt(values[2]))
                .put((byte) -59).array();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format(Locale.ROOT, "02:00:00:%02X:%02X:%02X",
                uuid.hashCode() & 0xff, Integer.parseInt(values[1]) & 0xff, Integer.parseInt(values[2]) & 0xff));
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        if (adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(device, rssi, advertisement);
        // Background scans, which the app asked for with a PendingIntent: Android sends it the results its filters match
        if (adapter.getBluetoothLeScanner() == null) return;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.pendingIntent() == null || !(scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))))
                continue;
            scan.pendingIntent().send(context, 0, new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result))));
        }
    }

    private static void sensor(Context context, String[] values) throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.class.getField("TYPE_" + values[0].toUpperCase(Locale.ROOT)).getInt(null));
        float[] readings = new float[values.length - 1];
        for (int i = 1; i < values.length; i++) readings[i - 1] = Float.parseFloat(values[i]);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(readings)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** The services the app started and not yet stopped, one instance each, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** A "services" line: as the system does, the services the app stopped end, those it started get their intents. */
    private void runServices(Context context) throws Exception {
        for (Intent stopped; (stopped = shadowOf((Application) context).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
            if (service == null) services.put(started.getComponent().getClassName(), service = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create());
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Lets time pass: the main looper runs what falls due while background work goes on. */
    private void pass(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            answerDialog();
            Thread.sleep(10);
            if (passed % 200 == 0) runDueJobs();
        }
        shadowMainLooper().idle();
        printNotifications();
    }

    /** As a user would: a dialog the app shows gets the answer line's text in its field, then OK. */
    private void answerDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (answer == null || dialog == null || !dialog.isShowing()) return;
        print("dialog " + shadowOf(dialog).getTitle() + " <- " + answer);
        if (shadowOf(dialog).getView() instanceof EditText) ((EditText) shadowOf(dialog).getView()).setText(answer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** When each scheduled job (by its JobInfo) was first seen and last ran, in the device's uptime. */
    private final Map<JobInfo, Long> jobsSeen = new IdentityHashMap<>(), jobsRun = new IdentityHashMap<>();

    /** As the system does: a scheduled job runs once its delay has passed, a periodic one every period. */
    private void runDueJobs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = SystemClock.uptimeMillis();
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobsSeen.putIfAbsent(job, now);
            Long last = jobsRun.get(job);
            if (last == null ? now < jobsSeen.get(job) + job.getMinLatencyMillis() : !job.isPeriodic() || now < last + job.getIntervalMillis())
                continue;
            jobsRun.put(job, now);
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                    false, false, false, null, null, null));
        }
    }

    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

    private int toasts;

    /** The notifications and toasts the app shows. */
    private void printNotifications() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notified.add(notification)) print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Waits until the call has run and its promise settled (bounded), then a short while for its events. */
    private void settle(Future<JsPromise> call, String name) throws Exception {
        long bound = 1000L * Long.getLong("timeout", 20);
        long passed = 0;
        while (passed < bound && call != null && !(call.isDone() && (call.get() == null || call.get().isSettled()))) {
            pass(20);
            passed += 20;
        }
        if (call != null && passed >= bound) print(name + " pending");
        pass(300);
    }

    /** Prints what JavaScript receives. */
    private final class Printer implements JsBridge.Listener {
        @Override
        public synchronized void onResolve(String call, String json) {
            print(call + " -> " + json);
        }

        @Override
        public synchronized void onReject(String call, String json, Throwable cause) {
            print(call + " !! " + json);
        }

        @Override
        public synchronized void onEvent(String name, String json) {
            print("event " + name + " " + json);
        }

        @Override
        public synchronized void onFailure(String call, Throwable error) {
            print(call + " failed: " + error);
            if (System.getProperty("log") != null) error.printStackTrace();
        }
    }
}
