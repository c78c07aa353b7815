/*
 * Drives Cps through ICps with Robolectric's Bluetooth, location and sensor shadows and checks
 * what a registered PositionController passes on. setUp grants the permissions, enables the
 * adapter, shuts down any Cps left running, gets one from the factory with a Connector serving
 * BEACONS, and registers the Recorder. Each test loads plugins, waits for them to register with
 * the shadows, forces a start position, then feeds readings round by round through waitFor until
 * the Recorder, or a Triggered callback, shows the expected state. advertise builds the
 * advertisement bytes that the scanner callbacks receive.
 */
package com.dratetro.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dratetro.Dratetro;
import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.base.data.Guide;
import com.dratetro.cps.abstracts.AProximityEvent;
import com.dratetro.cps.bluetooth.BluetoothUtils;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.proximity.BeaconProximityEvent;
import com.dratetro.cps.settings.PluginSettingsMananger;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Cps as the app drives it: plugins loaded through ICps, readings fed through Robolectric's
 * Bluetooth, location and sensor shadows, results taken from a registered PositionController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CpsTest {
    /**
     * One UUID shared by every beacon in BEACONS, by each advertisement and by the proximity
     * campaigns from beaconEvent.
     */
    static final String UUID = "6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    /**
     * The start position each test forces before feeding readings.
     */
    static final LatLong ENTRANCE = new LatLong(51.9600, 7.6250);
    /** Three beacons on floor 1, some 20 m east of the entrance, and one at the door on floor 0. */
    static final ICpsConnector.BeaconDataWrapper[] BEACONS = {
            new ICpsConnector.BeaconDataWrapper(UUID, 100, 1, 51.96000, 7.62530, 1, 0, 2.5, 1.0, "iBeacon"),
            new ICpsConnector.BeaconDataWrapper(UUID, 100, 2, 51.96004, 7.62536, 1, 0, 2.5, 1.0, "iBeacon"),
            new ICpsConnector.BeaconDataWrapper(UUID, 100, 3, 51.95996, 7.62536, 1, 0, 2.5, 1.0, "iBeacon"),
            new ICpsConnector.BeaconDataWrapper(UUID, 100, 9, 51.96000, 7.62502, 0, 3.0, 2.5, 1.0, "iBeacon"),
    };

    Application app;
    Cps cps;
    /**
     * Registered in setUp; the waitFor conditions read its fields.
     */
    final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The location and Bluetooth permissions are granted before any plugin starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The adapter starts enabled; beaconsGiveAPositionAndAFloor later checks that a failed
        // scan registration disables it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (Cps.INSTANCE != null) Cps.INSTANCE.shutdownCPS();  // one that an earlier test's app left running
        // The Connector hands Cps the beacon table; tearDown shuts this instance down.
        cps = ICps.Factory.getInstance(app, new Connector());
        cps.registerPositionController(new PositionController(recorder, Cps.UpdateSpeed.FASTEST));
    }

    @After
    public void tearDown() {
        cps.shutdownCPS();
    }

    /** Loads plugins as ADratetroLifecycleController does (each load opens the reinitialisation window). */
    void load(ICps.Plugins... plugins) {
        cps.loadPlugins(plugins);
        cps.forceReinitialization(15);
    }

    @Test
    public void beaconsGiveAPositionAndAFloor() {
        load(ICps.Plugins.BLUETOOTH_LE_SCANNER);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Waits until the plugin is scanning, seen as a registered callback, since advertise only
        // reaches running scans.
        waitFor(() -> !scanner.getScanCallbacks().isEmpty(), () -> { });
        // Starts at the entrance on floor 0, so the change to floor 1 has to come from the
        // beacons.
        cps.forcePosition(ENTRANCE, false, 0);
        // The three floor-1 beacons are advertised each round, the strongest at -62 dBm, until the
        // recorder shows floor 1 and an indoor position.
        waitFor(() -> recorder.floor == 1 && recorder.type == IOnPositionCallback.PositionType.IS_INDOOR_LOCATION, () -> {
            advertise(scanner, "00:00:00:00:00:01", 1, -62);
            advertise(scanner, "00:00:00:00:00:02", 2, -65);
            advertise(scanner, "00:00:00:00:00:03", 3, -65);
        });
        // The beacons' mean: latitudes 51.96000, 51.96004 and 51.95996 average to 51.96000,
        // longitudes 7.62530, 7.62536 and 7.62536 to 7.62534.
        LatLong centre = new LatLong(51.96000, 7.62534);
        // The position must lie within 6 m of that mean by LatLongUtils.distance.
        assertTrue("at " + recorder.position, LatLongUtils.distance(recorder.position, centre) < 6);

        // A scan that the system fails to register resets the adapter
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** An advertisement without the flags block is read from where its iBeacon marker stands. */
    @Test
    public void aBeaconWithoutFlagsIsReadFromItsMarker() {
        byte[] record = new byte[30];
        // This head is 6 bytes, three fewer than in advertise, so every later field sits three
        // bytes earlier.
        byte[] head = {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        // Each pair of hex digits of the UUID, read in base 16, becomes one byte, 16 bytes in all
        // at offsets 6 to 21.
        for (int i = 0; i < 16; i++) record[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The low bytes at 23 and 25 make major 100 and minor 3, with both high bytes left at 0.
        record[23] = 100;
        record[25] = 3;
        // The transmit power follows at offset 26.
        record[26] = (byte) -59;
        assertTrue(BluetoothUtils.isIBeacon(record));
        assertEquals(UUID, BluetoothUtils.getUUIDString(record));
        // The fields must read back from these offsets as major 100, minor 3 and power -59.
        assertEquals(Arrays.asList(100, 3, -59), Arrays.asList(BluetoothUtils.getMajor(record), BluetoothUtils.getMinor(record), BluetoothUtils.getTxPower(record)));
    }

    @Test
    public void gnssFixGivesAPositionWhenNoBeaconIsSeen() {
        Dratetro.INSTANCE.updateGuide(new Guide(1, "DEMO0001", "Sample building", null));
        load(ICps.Plugins.BLUETOOTH_LE_SCANNER, ICps.Plugins.NETWORK_POSITION);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty(), () -> { });
        cps.forcePosition(ENTRANCE, false, 0);
        // inside at the door beacon first
        waitFor(() -> recorder.type == IOnPositionCallback.PositionType.IS_INDOOR_LOCATION,
                () -> advertise(scanner, "00:00:00:00:00:09", 9, -60));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // One Location object is reused: longitude 7.6240, 4 m accuracy, and a latitude set anew
        // each round.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(7.6240);
        fix.setAccuracy(4);
        fix.setAltitude(60);
        fix.setSpeed(1);

        // then outside, walking north: the beacon is no longer seen and the GNSS fixes take over
        waitFor(() -> recorder.type == IOnPositionCallback.PositionType.IS_GPS_LOCATION, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));  // the location manager's clock
            // The first round puts the reading at latitude 51.9610, about 110 m north of the
            // entrance; each later round adds 0.00002 degrees, about 2.2 m.
            fix.setLatitude(fix.getLatitude() == 0 ? 51.9610 : fix.getLatitude() + 0.00002);
            fix.setTime(System.currentTimeMillis());
            // Fresh wall-clock and elapsed-realtime stamps make each simulated reading newer than
            // the one before.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // A copy is sent, so changes to the reused object in later rounds leave readings
            // already delivered as they were.
            shadowOf(locationManager).simulateLocation(new Location(fix));
        });
        // The reported position is the last reading: its longitude to within 1e-6 degrees, its
        // latitude to within 0.0001 degrees, about 11 m.
        assertEquals(7.6240, recorder.position.longitude, 1e-6);
        assertEquals(fix.getLatitude(), recorder.position.latitude, 0.0001);
    }

    @Test
    public void aBeaconWithinRangeFiresItsProximityEvent() {
        ProximityController controller = new ProximityController();
        // The proximity controller and both events are registered before the scanner plugin loads.
        cps.registerProximityController(controller);
        Triggered near = new Triggered(), far = new Triggered();
        // near listens for minor 9 and far for minor 8, each with the 3 m range set in
        // beaconEvent.
        controller.registerProximityEvent(beaconEvent(1, 9, near));
        controller.registerProximityEvent(beaconEvent(2, 8, far));
        load(ICps.Plugins.BLUETOOTH_LE_SCANNER);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty(), () -> { });
        cps.forcePosition(ENTRANCE, false, 0);

        // Each round sends minor 9 at -60 dBm and minor 8 at -75 dBm, until near has entered.
        waitFor(() -> near.entered, () -> {
            advertise(scanner, "00:00:00:00:00:09", 9, -60);
            advertise(scanner, "00:00:00:00:00:08", 8, -75);
        });
        assertFalse("a beacon about 6 m away is outside a 3 m range", far.entered);
    }

    @Test
    public void stepsMoveThePositionAlongTheCompassHeading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // The sensors are added before the plugins load, so the step and compass plugins can find
        // them; the wait below counts their two listeners.
        shadowOf(sensors).addSensor(orientation);
        shadowOf(sensors).addSensor(stepDetector);
        load(ICps.Plugins.STEP_DETECTION, ICps.Plugins.COMPASS);
        waitFor(() -> shadowOf(sensors).getListeners().size() == 2, () -> { });
        cps.forcePosition(ENTRANCE, false, 0);
        // heading east
        waitFor(() -> recorder.bearing > 88,
                () -> shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{90, 0, 0}).build(), orientation));
        // Ten step events, sent once the heading reads east.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(new float[]{1}).build(), stepDetector);
        }
        // Waits until the walk passes 6.9 m from the entrance.
        waitFor(() -> recorder.position != null && LatLongUtils.distance(ENTRANCE, recorder.position) > 6.9, () -> { });
        // Ten steps cover 7 m, to within 0.2 m, about 0.7 m per step.
        assertEquals(7.0, LatLongUtils.distance(ENTRANCE, recorder.position), 0.2);
        // Latitude stays put and longitude grows, so the walk went east along the 90 degree
        // heading.
        assertEquals(ENTRANCE.latitude, recorder.position.latitude, 1e-5);
        assertTrue(recorder.position.longitude > ENTRANCE.longitude);
    }

    @Test
    public void theUltrasonicServerPlacesTheReceiver() throws Exception {
        // the receiver 3 m east and 4 m north of the grid's origin
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bound to port 0, the server got a free port; /position answers each request with the
        // grid origin and the offset x 3, y 4.
        server.createContext("/position", exchange -> {
            byte[] body = "{\"lat\": 51.96, \"lon\": 7.625, \"x\": 3, \"y\": 4}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The server's address, with the port the system picked, is written before the plugin
            // loads.
            cps.getPluginSettingsManager().writeSetting(PluginSettingsMananger.PluginSettings.ULTRASONIC_SERVER,
                    "http://127.0.0.1:" + server.getAddress().getPort());
            load(ICps.Plugins.ULTRASONIC);
            waitFor(() -> recorder.type == IOnPositionCallback.PositionType.IS_ULTRASONIC_LOCATION, () -> { });
            LatLong origin = new LatLong(51.96, 7.625);
            // 3 and 4 give a distance of 5 m by Pythagoras.
            assertEquals(5, LatLongUtils.distance(origin, recorder.position), 0.05);
            // Dividing the latitude difference by cos(latitude) gives the same ratio as scaling
            // the longitude difference by it, so the angle is east against north: atan2(3, 4) is
            // 36.87 degrees.
            assertEquals(36.87, Math.toDegrees(Math.atan2(recorder.position.longitude - origin.longitude,
                    (recorder.position.latitude - origin.latitude) / Math.cos(Math.toRadians(origin.latitude)))), 0.5);
        } finally {
            // Stopped in finally, so the server ends even when an assertion fails.
            server.stop(0);
        }
    }

    /** A campaign with a 3 m beacon trigger, registered as LocationCampaignRegister does. */
    static BeaconProximityEvent beaconEvent(int id, int minor, IBeaconProximityCallback callback) {
        // The JSON carries one beacon trigger with the given id and minor, the shared UUID, major
        // 100, range 3.0 and floor 0, and enter and exit cooldowns of 60000.
        com.dratetro.base.data.Campaign raw = com.dratetro.base.data.Campaign.Companion.decode("{\"id\": " + id
                + ", \"building_id\": 1, \"type\": [\"CAMPAIGN\"], \"categories\": [], \"event\": {\"name\": \"Welcome\", \"type\": \"URI\", "
                + "\"data\": \"http://welcome.example/\"}, \"constraints\": {\"duration\": {}, \"cooldown\": {\"enter\": 60000, \"exit\": 60000}, "
                + "\"weather\": {}}, \"triggers\": [{\"type\": \"BEACON\", \"id\": " + id + ", \"config\": {\"uuid\": \"" + UUID
                + "\", \"major\": 100, \"minor\": " + minor + ", \"range\": 3.0, \"floor\": 0}}]}");
        // The decoded campaign's only trigger is cast to BeaconTrigger for its config; another
        // trigger type would fail the cast.
        com.dratetro.base.data.Campaign.Trigger.Realm.Beacon config =
                ((com.dratetro.base.data.Campaign.Trigger.BeaconTrigger) raw.getTriggers().iterator().next()).getConfig();
        // Wraps the decoded campaign in the app-level Campaign of the same simple name, hence the
        // qualified names; major and minor are narrowed to int for the BeaconDataWrapper.
        return new BeaconProximityEvent(
                new Campaign(raw, Campaign.RealmType.Beacon, new Campaign.Realm.Beacon(config), new Campaign.TriggerConfiguration(raw.getConstraints().getCooldown())),
                callback,
                new ICpsConnector.BeaconDataWrapper(config.getUuid(), (int) config.getMajor(), (int) config.getMinor(), config.getFloor(), config.getRange()));
    }

    /** An iBeacon advertisement (Apple's layout: flags, then the manufacturer data 4C00 0215). */
    static void advertise(ShadowBluetoothLeScanner scanner, String mac, int minor, int rssi) {
        byte[] record = new byte[30];
        // The flags come first, so the UUID starts at 9 and the major, minor and power follow at
        // 25, 27 and 29.
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        record[25] = 0;
        // Major 100 is written as the bytes 0 and 100 at offsets 25 and 26.
        record[26] = 100;
        // The minor goes high byte first: minor 9 is written as 0, then 9.
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        // The result carries the given address and rssi and the current elapsed-realtime stamp.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // the shadow keeps results for scans yet to start, so running scans get them from their callbacks
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Feeds readings and runs the main looper until the condition holds (the handler polls every 75 ms). */
    static void waitFor(BooleanSupplier condition, Runnable feed) {
        // Gives up with a failure after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before each feed, so one already true returns without feeding.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            feed.run();
            // Runs the tasks pending on the main looper, including any work Cps has posted there.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 40 ms pause leaves time for work on other threads between rounds.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static class Connector implements ICpsConnector {
        @Override
        public BeaconDataWrapper[] getBeaconData() {
            // Every plugin gets the same four beacons.
            return BEACONS;
        }

        @Override
        public WifiDataWrapper[] getHotspotData() {
            // No Wi-Fi hotspots are supplied.
            return null;
        }

        @Override
        public boolean showAmbigiousFloorDialog(AmbigiousFloorDialogCallback callback, int floor) {
            return false;
        }
    }

    static class Recorder implements IOnPositionCallback {
        /**
         * volatile so waitFor, polling on the test thread, sees values written from whichever
         * thread delivers the callbacks.
         */
        volatile LatLong position;
        volatile PositionType type;
        /**
         * Stays null until the first floor change is reported.
         */
        volatile Integer floor;
        volatile double bearing;

        @Override
        public void positionChanged(LatLong newPosition, double bearing, double inaccuracy, PositionType type) {
            this.position = newPosition;
            this.type = type;
            this.bearing = bearing;
        }

        @Override
        public void bearingChanged(double newBearing) {
            bearing = newBearing;
        }

        @Override
        public void relativeHeightChanged(double newRelativeHeight) {
        }

        @Override
        public void onFloorChanged(int newFloor) {
            floor = newFloor;
        }

        @Override
        public void onDebuggableObject(IDebuggable debuggable) {
        }
    }

    static class Triggered implements IBeaconProximityCallback {
        volatile boolean entered;

        @Override
        public void onProximityCallback(IProximityEvent proximityEvent, boolean isConditionFulfilled) {
            // Once a callback reports the condition fulfilled, |= keeps entered true whatever
            // later calls report.
            entered |= isConditionFulfilled;
        }

        @Override
        public void onNewPosition(AProximityEvent beaconInRange) {
        }
    }
}
