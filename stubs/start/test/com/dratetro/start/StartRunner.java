// The start command's runner (test scope: Android is hosted by Robolectric, which runs only inside a
// JUnit runner). It starts the stand-in server on this machine and points the app's settings at it,
// boots the app as Android does (the Application from the manifest, then the launcher Activity),
// attaches the JavaScript side of the React Native stand-in, and runs the call lines of a file
// (-Dcalls=<file>; "-" reads standard input where the JVM has one):
//   DratetroCore.openGuide "DEMO0001"     a module method, its arguments as JSON values
//   render DratetroMapview {"zoom":17}    a view with its props;  props {...}  sets props of the last one
//   event ROUTE_STARTED {...}             an event JavaScript sends to the native side
//   intent https://tags.example/DEMO0001  a link delivered to the running Activity
//   gps 51.96 7.6265 [accuracy]           a GNSS fix
//   beacon <uuid> <major> <minor> <rssi>  an iBeacon seen by Bluetooth LE scans
//   sensor ACCELEROMETER 0 0 9.81         a sensor reading (Sensor.TYPE_ name)
//   wait 2000                             lets time pass (ms)
// It prints each line, every promise result ("->" resolved, "!!" rejected, "pending" when unsettled
// after -Dtimeout seconds, default 20), every event sent to JavaScript, and failures, one line each.
// The device grants the app its permissions, as a user would. -Dlog shows the app's log.
// Without -Dcalls it does nothing, so plain test runs skip it.
package com.dratetro.start;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import android.os.SystemClock;
import android.view.View;

import com.dratetro.standin.StandInServer;
import com.facebook.react.jsbridge.JsBridge;
import com.facebook.react.jsbridge.JsPromise;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");
    private static final PrintStream out = System.out;
    private static StandInServer server;

    private ActivityController<? extends Activity> activity;
    private JsBridge bridge;
    /** React Native runs module methods on its native-modules thread, views on the main thread. */
    private final ExecutorService nativeModules = Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));
    private View lastView;

    /** Before the app starts: the stand-in server, and the settings that point the app at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        Assume.assumeTrue("no -Dcalls", System.getProperty("calls") != null);
        server = StandInServer.start();
        pointAppAt(server);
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

    @AfterClass
    public static void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.err;
        Application app = RuntimeEnvironment.getApplication();
        startProviders(app);
        prepareDevice(app);
        activity = launch(app);
        bridge = JsBridge.attach(app, new Printer());
        settle(null, null);
        String file = System.getProperty("calls");
        try (BufferedReader in = new BufferedReader(file.equals("-") ? new InputStreamReader(System.in) : new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                try {
                    settle(perform(line), line.split("\\s+", 2)[0]);
                } catch (RuntimeException e) {
                    out.println(line + " failed: " + e);
                }
            }
        }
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

    /** Sensors the code reads, Bluetooth on, and the app's permissions granted. */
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
                activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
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

    private static void gps(Context context, String[] values) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(values[0]));
        fix.setLongitude(Double.parseDouble(values[1]));
        fix.setAccuracy(values.length > 2 ? Float.parseFloat(values[2]) : 5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** An iBeacon advertisement (Apple's manufacturer data: UUID, major, minor, power at 1 m). */
    private static void beacon(Context context, String[] values) {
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
    }

    private static void sensor(Context context, String[] values) throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.class.getField("TYPE_" + values[0].toUpperCase(Locale.ROOT)).getInt(null));
        float[] readings = new float[values.length - 1];
        for (int i = 1; i < values.length; i++) readings[i - 1] = Float.parseFloat(values[i]);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(readings)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Lets time pass: the main looper runs what falls due while background work goes on. */
    private static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowMainLooper().idle();
    }

    /** Waits until the call has run and its promise settled (bounded), then a short while for its events. */
    private static void settle(Future<JsPromise> call, String name) throws Exception {
        long bound = 1000L * Long.getLong("timeout", 20);
        long passed = 0;
        while (passed < bound && call != null && !(call.isDone() && (call.get() == null || call.get().isSettled()))) {
            pass(20);
            passed += 20;
        }
        if (call != null && passed >= bound) out.println(name + " pending");
        pass(300);
    }

    /** Prints what JavaScript receives. */
    private static final class Printer implements JsBridge.Listener {
        @Override
        public synchronized void onResolve(String call, String json) {
            out.println(call + " -> " + json);
        }

        @Override
        public synchronized void onReject(String call, String json, Throwable cause) {
            out.println(call + " !! " + json);
        }

        @Override
        public synchronized void onEvent(String name, String json) {
            out.println("event " + name + " " + json);
        }

        @Override
        public synchronized void onFailure(String call, Throwable error) {
            out.println(call + " failed: " + error);
            if (System.getProperty("log") != null) error.printStackTrace();
        }
    }
}
