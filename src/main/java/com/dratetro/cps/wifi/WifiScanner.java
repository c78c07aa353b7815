/*
 * Collects Wi-Fi scan results, hands them to a WifiFingerPrinter and turns the Double values that
 * arrive at receiveResults into fingerprint callbacks. The fingerprinter is given this scanner as
 * its IWifiHandler. A shared instance from getInstance registers itself for scan-result broadcasts
 * at construction, and startScan or startScanWithPosition then drive repeated scans from a Timer.
 * Each value joins a sliding window, and evaluateSamples uses the window's maximum, minimum and
 * last-four average to decide whether the fingerprint callbacks fire. With a position set, scan
 * results are tagged with it and the callbacks fire on every value; stopScan cancels the timer and
 * makes onReceive drop results.
 */
package com.dratetro.cps.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiFingerprintCallback;
import com.dratetro.cps.interfaces.IWifiHandler;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

public class WifiScanner extends BroadcastReceiver implements IWifiHandler {

    private WifiFingerPrinter fingerPrinter = null;
    /**
     * Sliding window of values from receiveResults, oldest first, holding at most 251 entries.
     */
    private LinkedList<Double> distances = null;
    private Context context = null;
    private LinkedList<IWifiFingerprintCallback> fingerPrintCallbacks = null;
    private LinkedList<IWifiFMeasurementCallback> measurementCallbacks = null;
    private WifiManager wifiManager = null;
    /**
     * Set only by the private constructor, so objects built with WifiScanner(Context) are not
     * shared through getInstance.
     */
    private static WifiScanner instance;
    /**
     * Starts true, so results that arrive after construction are processed even before startScan
     * is called; stopScan clears it and startWifiScan sets it again.
     */
    private boolean scanning = true;
    /**
     * Non-null means measurement mode: scan results are tagged with this position and every value
     * fires the fingerprint callbacks.
     */
    private LatLong measurementPosition = null;
    /**
     * Repeating scan timer; null until the first scheduleScans and again after stopScan.
     */
    private Timer timer = null;

    /**
     * The fields are set as in the public constructor. The callback list is set before initialize()
     * runs, so the fingerprinter is built with the measurement callbacks, and the instance is shared
     * only once its fingerprinter exists.
     */
    private WifiScanner(Context _context, IWifiFMeasurementCallback _measurementCallback) {
        this.context = _context;
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.distances = new LinkedList<Double>();
        this.measurementCallbacks = new LinkedList<IWifiFMeasurementCallback>();
        this.measurementCallbacks.add(_measurementCallback);
        this.initialize();
        WifiScanner.instance = this;
    }

    /**
     * Runs right after receiveResults appended a value, so the window is never empty here. It
     * finds the maximum, minimum and overall mean, averages the newest values (up to four), and
     * passes the last value, the recent average and the mean to Utils.percentFromLocalBoundries
     * together with the maximum and minimum.
     */
    private void evaluateSamples()
    {
        int local_frame = 250;

        Iterator localIterator = distances.iterator();
        double currentValue;
        double difference;
        double diff;
        double local_max = Double.MIN_VALUE;
        double local_min = Double.MAX_VALUE;
        double avg = 0;

        while (localIterator.hasNext()) {
            currentValue = ((Double)localIterator.next()).doubleValue();
            avg += currentValue;
            if (currentValue > local_max)
                local_max = currentValue;
            if (currentValue < local_min) {
                local_min = currentValue;
            }
        }
        double localAvg = 0;
        int steps = 4;

        // Walks back from the newest value for at most four steps and stops at index 0; with only
        // two values it sums both, and the division below then uses 2.
        for (int i = distances.size()-1; (i >= distances.size() - steps)&&(i>=0); i--)
        {
            localAvg += distances.get(i);
        }
        localAvg = localAvg / Math.min(steps, distances.size());
        avg = avg / (distances.size());
        difference = (distances.getLast());
        diff = Utils.percentFromLocalBoundries(local_max, local_min, distances.getLast());
        double localDiff = Utils.percentFromLocalBoundries(local_max, local_min, localAvg);
        double avgDiff = Utils.percentFromLocalBoundries(local_max, local_min, avg);

        DecimalFormat decimal = new DecimalFormat("0.00");
        String difference_formatted = decimal.format(difference);
        String diff_formatted = decimal.format(diff);
        String localDiff_formatted = decimal.format(localDiff);
        String avgDiff_formatted = decimal.format(avgDiff);

        String msg = "last Average is " + difference_formatted + " last = " + diff_formatted
                + "% last " + steps + " avg = " + localDiff_formatted + "% last " + local_frame
                + " avg_total = " + avgDiff_formatted + "% local_max= " + local_max
                + "local_min=" + local_min;

        // check for shift in average
        if (((difference > 0.5) && (localDiff > 20)) || (isMeasurementPoint())) {
            // Fires when the last value exceeds 0.5 and the recent-average percentage exceeds 20.
            // For example, last 0.8 with 25 fires and last 0.4 with 25 does not, unless a
            // measurement position is set, in which case every value fires.
            triggerCallback(difference, localDiff);
        }
    }

    /**
     * Picks the fingerprinter constructor by whether a callback list exists, which only the
     * private constructor creates, then registers this object for scan-result broadcasts.
     */
    private void initialize() {
        if (measurementCallbacks == null) {
            fingerPrinter = new WifiFingerPrinter(this.context, this);
        } else {
            fingerPrinter = new WifiFingerPrinter(this.context, this, measurementCallbacks);
        }
        wifiManager.isWifiEnabled();
        this.context.registerReceiver(this, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Scans once at once, then every 200 ms after a 150 ms delay. Each call replaces the previous Timer.
     */
    private void scheduleScans() {
        wifiManager.startScan();

        // Cancelling first keeps a single timer running when scans are restarted.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new java.util.TimerTask() {
            public void run() {
                wifiManager.startScan();
            }
        }, 150, 200);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startWifiScan() {
        // With Wi-Fi off and scan-always unavailable, nothing is scheduled and scanning keeps its
        // previous value; a position set by startScanWithPosition stays set.
        if ((!wifiManager.isWifiEnabled()) && (!wifiManager.isScanAlwaysAvailable())) {
            return;
        }
        scanning = true;
        scheduleScans();
    }

    // factory
    public static WifiScanner getInstance(Context _context, IWifiFMeasurementCallback _measurementCallback) {
        if (WifiScanner.instance == null) {
            return new WifiScanner(_context, _measurementCallback);
        } else {
            WifiScanner.instance.addWifiMeasurementCallback(_measurementCallback);
            return WifiScanner.instance;
        }
    }

    public void addWifiMeasurementCallback(IWifiFMeasurementCallback _callback)
    {
        measurementCallbacks.add(_callback);
    }

    public WifiFingerPrinter getWifiFingerPrinter() { return fingerPrinter; }

    public boolean isMeasurementPoint()
    {
        if (measurementPosition != null){
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After stopScan() any late scan results are dropped here.
        if(!scanning){
            return;
        }
        try {
            // Any NullPointerException here, such as from a null action, is printed by the catch
            // below and the broadcast is skipped.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                if (isMeasurementPoint()) {
                    fingerPrinter.addAll(wifiManager.getScanResults(), measurementPosition);
                } else {
                    fingerPrinter.addAll(wifiManager.getScanResults());
                }
            }
        }
        catch (NullPointerException e){
            String msg = "Failed to receive the Intent. Skipping. MeasurementMode=" + isMeasurementPoint();
            e.printStackTrace();
        }
    }

    @Override
    public void receiveResults(Double fingerPrint) {
        int local_frame = 250;
        // Removing before adding lets the window reach 251: at 250 nothing is removed and the add
        // makes 251; at 251 one is removed and the add restores 251.
        if (distances.size() > local_frame)
        {
            distances.removeFirst();
        }
        distances.addLast(fingerPrint);
        evaluateSamples();
    }

    public void registerWifiFingerPrintCallback(IWifiFingerprintCallback callback){
        // Created lazily; unregisterWifiFingerPrintCallback sets it back to null, and
        // triggerCallback does nothing while it is null.
        if (this.fingerPrintCallbacks == null) {
            this.fingerPrintCallbacks = new LinkedList<IWifiFingerprintCallback>();
        }
        this.fingerPrintCallbacks.add(callback);
    }

    public void startScan() {
        String msg = "WifiReceiver was started. MeasurementMode=" + this.isMeasurementPoint();
        // Clearing the position returns to plain mode, where only the thresholds in
        // evaluateSamples fire callbacks.
        measurementPosition = null;
        startWifiScan();
    }

    @SuppressLint("NewApi")
	public void startScanWithPosition(LatLong position) {
        this.measurementPosition = position;
        String msg = "WifiReceiver was started with given Position " + this.measurementPosition;
        startWifiScan();
    }

    public void stopScan() {
        String msg = "WifiReceiver was stopped. MeasurementMode=" + this.isMeasurementPoint();
        // The broadcast receiver stays registered and only the flag and timer change, so startScan
        // can resume without registering again.
        scanning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void triggerCallback(double value, double diff)
    {
        if(fingerPrintCallbacks== null)
        {
            return;
        }
        // Callbacks run synchronously in registration order, each getting the last value and the
        // recent-average percentage.
        for (IWifiFingerprintCallback callback : this.fingerPrintCallbacks) {
            callback.onNewFingerPrint(value, diff);
        }
    }

    public void unregisterWifiFingerPrintCallback(){
        // Unregisters the scan receiver and drops every fingerprint callback; the measurement
        // callbacks are kept.
        context.unregisterReceiver(this);
        this.fingerPrintCallbacks = null;
    }

    /**
     * Leaves measurementCallbacks null, so initialize uses the fingerprinter constructor without
     * callbacks, and this object is not made the shared instance.
     */
    public WifiScanner(Context _context){
        this.context = _context;
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.distances = new LinkedList<Double>();
        this.initialize();
    }
}
