/*
 * Tracks one iBeacon sighting: each RSSI reading passed to update is stored in a five-sample
 * history with timestamps and fed through a one-state Kalman filter. Distance comes from the
 * filtered value or from a plain average of recent samples, converted by a distance calculator
 * that all beacons share. Position, floor, height and device type are looked up lazily through the
 * data helper the first time a getter needs them. The Kalman objects must exist before the first
 * update, which is why the constructor initializes them first.
 */
package com.dratetro.cps.bluetooth;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.bluetooth.distance.IBeaconDistance;
import com.dratetro.cps.bluetooth.distance.StandardDistancer;
import com.dratetro.cps.filter.JKalman;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.jama.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon extends Positionable {
    /**
     * At most this many RSSI samples are kept; once five are stored, update drops the oldest, so a
     * time-window count never exceeds five.
     */
    public static final int HISTORYSIZE=5;

    /**
     * Distance calculation to get meter distance from rssi values
     */
    private static IBeaconDistance distancer;

    /**
     * Used as the height until a data lookup supplies one.
     */
    public static final float AVG_FLOOR_HEIGHT = 2.5f;

    private double lastRssi;

    private double rssi;

    private Long lastSeen;

    /**
     * Kalman state: predict and correct replace these matrices, and corrected.get(0,0) is the
     * filtered RSSI that getDistanceKalmanFiltered converts.
     */
    private JKalman kalman;

    private Matrix predicted;

    private Matrix corrected;

    private Matrix previousCorrected;

    private Matrix measurement;

    private ICpsConnector.BeaconDataWrapper beaconDataWrapper = null;

    private double proximityRange = 0;
    private double height = AVG_FLOOR_HEIGHT;
    /**
     * history and timestamps are parallel lists: index i of each describes the same reading, so
     * every add, remove and clear touches both.
     */
    private List<Integer> history = Collections.synchronizedList(new ArrayList<Integer>());
    private List<Long> timestamps = Collections.synchronizedList(new ArrayList<Long>());
    private LatLong latLong = null;
    /**
     * Set once a lookup has run through a data helper, even if it found nothing, so unknown
     * beacons are not queried again.
     */
    private Boolean fetched = false;
    private Integer floor = null;
    private double fcc = 3.0;
    private String deviceType = "";
    private final String address;
    private final String uuid;
    private final int major;
    private final int minor;
    private int txPower;
    private final String name;
    private BeaconDataHelper dataHelper;

    /**
     * initKalman must run before update(rssi), because update calls predict and correct on the
     * filter and measurement matrices.
     */
    public Beacon(byte[] scanRecord, String name, String address, int rssi, BeaconDataHelper dataHelper) {
        try {
            initKalman();
        } catch (Exception e) {
            "Could not initialize JKalman! : ".concat(e.toString());

        }
        this.address = address;
        this.uuid = BluetoothUtils.getUUIDString(scanRecord);
        this.major = BluetoothUtils.getMajor(scanRecord);
        this.minor = BluetoothUtils.getMinor(scanRecord);
        this.txPower = BluetoothUtils.getTxPower(scanRecord);
        this.name = name;
        update(rssi);
        this.dataHelper = dataHelper;
        updateLastSeen();

    }

    /**
     * One calculator is shared by every Beacon; it defaults to StandardDistancer on first use
     * unless setDistancer installed another.
     */
    private static IBeaconDistance getDistancer() {
        if (distancer == null){
            setDistancer(new StandardDistancer());
        }
        return distancer;

    }

    /**
     * Initializes the Kalman filter with a single state.
     */
    private void initKalman() throws Exception {
        // One state and one measurement; transition 1 models the RSSI as constant between
        // readings, and the posterior error covariance starts as identity.
        kalman = new JKalman(1, 1);
        predicted = new Matrix(1, 1);
        corrected = new Matrix(1, 1);
        measurement = new Matrix(1, 1);
        measurement.set(0, 0, -50);
        // Transition matrix
        double[][] transition = new double[][]{
                {1},
        };
        kalman.setTransition_matrix(new Matrix(transition));
        kalman.setError_cov_post(kalman.getError_cov_post().identity());
    }

    private void predict() {
        predicted = kalman.Predict();
    }

    /**
     * The previous estimate is copied before Correct replaces corrected.
     */
    private void correct(final double rssi, final double time_delta) {
        measurement.set(0, 0, rssi);
        previousCorrected = corrected.copy();
        corrected = kalman.Correct(measurement);
    }

    private void updateLastSeen(){
        lastSeen=System.currentTimeMillis();
    }

    public static void setDistancer(IBeaconDistance distancer) {
        Beacon.distancer = distancer;
    }

    public synchronized void clearHistory(){
        history.clear();
        timestamps.clear();
    }
    /**
     * Runs only when a helper is present; with a null helper, fetched stays false and later
     * getters try again.
     */
    public void fetchBeaconData() {
        if (!this.fetched) {
            if (dataHelper != null) {
                ICpsConnector.BeaconDataWrapper self = dataHelper.getBeacon(getUuid(), getMajor(), getMinor());
                if (self != null) {
                    this.latLong = self.getLatlong();
                    this.floor = self.getFloor();
                    this.proximityRange = self.getProximityRange();
                    this.height = self.getHeight();
                    this.fcc = self.getFcc();
                    this.deviceType = self.getDeviceType();
                    this.beaconDataWrapper = self;
                }
                this.fetched = true;
            }
        }
    }

    public String getAddress() {
        return address;
    }

    @Override
    public double getDistance() {
        return getDistanceKalmanFiltered();
    }

    /**
     * Uses the Kalman-corrected RSSI rather than the latest raw reading, so single noisy readings
     * move the distance less.
     */
    public double getDistanceKalmanFiltered(){
        return getDistancer().getDistance(corrected.get(0,0),txPower);
    }

    public double getDistanceSmoothed() {
        return getDistanceSmoothed(2);
    }

    /**
     * Smoothed distance of the last second
     */
    public double getDistanceSmoothedLastSecond() {
        // Averages as many of the newest samples as arrived in the last 1000 ms; if none arrived,
        // the count is 0 and the result is Integer.MAX_VALUE.
        return getDistanceSmoothed(numberOfResultsSince(1000));
    }

    /**
     * Averages the newest sampleCount RSSI values, or fewer if the history is shorter, then
     * converts the average to a distance. Example: history -60,-62,-64,-66,-68 with sampleCount 2
     * sums -68 and -66, so i is 2 and the average is -67.
     */
    public synchronized double getDistanceSmoothed(int sampleCount) {
        if (sampleCount == 0) {
            return Integer.MAX_VALUE;
        }
        double sum = 0;
        int size = getHistory().size();
        int i = 0;
        do {
            sum += getHistory().get(size - i - 1);
            i++;
        } while (i < size && i < sampleCount);
        if (i > 0) {
            sum /= i;
        }

        return getDistancer().getDistance(sum,txPower);
    }

    public double getFcc() {
        return fcc;
    }

    /***
     * Get the floor on which this beacon is, or null if unknown.
     */
    @Override
    public Integer getFloor() {
        // Looks up data only while floor is unknown; after a lookup, the call is a no-op inside
        // fetchBeaconData.
        if (floor == null) {
            fetchBeaconData();
        }
        return floor;
    }

    @Override
    public double getHeight() {
        if (!this.fetched) {
            fetchBeaconData();
        }
        return height;
    }

    public List<Integer> getHistory() {
        return history;
    }

    public Long getLastSeen(){
        return lastSeen;
    }

    @Override
    public LatLong getLatLong() {
        // A null result after a lookup means the data helper had no position for this beacon.
        if (latLong == null && !fetched) {
            fetchBeaconData();
        }
        return latLong;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public double getProximityRange() {
        return proximityRange;
    }

    public double getRssi() {
        return rssi;
    }

    public ICpsConnector.BeaconDataWrapper getSelfBeaconDataWrapper() {
        return this.beaconDataWrapper;
    }

    public double getTxPower() {
        return txPower;
    }

    @Override
    public String getUniqueIdentifier() {
        // Major and minor are joined by ";", but the UUID follows minor with no separator, e.g.
        // "1;2" plus the UUID.
        return getMajor()+";"+getMinor()+getUuid();
    }
    /**
     * Milliseconds per update since the oldest stored result
     */
    public synchronized double getUpdateFrequency() {
        // The interval runs from the oldest stored timestamp to now.
        return getUpdateFrequency(((int) (System.currentTimeMillis() - timestamps.get(0))));
    }

    /**
     * Milliseconds per reading: 1000 ms with 4 readings gives 250. With no readings, the division
     * by 0.0 yields Infinity.
     */
    public double getUpdateFrequency(final int interval) {
        return interval / ((double) numberOfResultsSince(interval));
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isFloating() {
        if (!this.fetched) {
            fetchBeaconData();
        }
        return this.deviceType != null ? this.deviceType.equals("floating") : false;
    }

    public boolean isInDB() {
        return getLatLong() != null;
    }

    public boolean isRelative() {
        if (!this.fetched) {
            fetchBeaconData();
        }
        return this.deviceType != null ? this.deviceType.equals("relative") : false;
    }

    /**
     * Counts stored timestamps strictly newer than now minus interval; only the last HISTORYSIZE
     * readings are seen.
     */
    public synchronized int numberOfResultsSince(final int interval) {
        int counter = 0;
        long earliestPossible = System.currentTimeMillis() - interval;
        for (long time : timestamps) {
            if (time > earliestPossible) {
                counter++;
            }
        }
        return counter;
    }

    public void setRssi(double rssi) {
        this.rssi = rssi;
        lastRssi=rssi;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        return "BEACON "+address+":"+uuid+":"+major+":"+minor;
    }

    public synchronized void update(int rssi) {
        //if there was no update within 5 seconds reset history
        if (numberOfResultsSince(5000)<1) {
            lastRssi=0;
            clearHistory();
        }
        setRssi(rssi);

        double deltaT = 0;

        // Removing index 0 from both lists keeps them aligned and drops the oldest reading.
        if (this.history.size() >= HISTORYSIZE) {
            this.history.remove(0);
            this.timestamps.remove(0);
        }
        this.history.add(rssi);
        this.timestamps.add(System.currentTimeMillis());

        // Predict must precede correct: each reading first advances the filter, then corrects it
        // with the raw RSSI.
        predict();
        correct(rssi,deltaT);
        updateLastSeen();
    }
}
