/*
 * Runs a Bluetooth LE scan, hands each result to the callbacks registered through
 * registerCallback, and restarts the scan in a loop on the given Handler. The constructor
 * registers a receiver for adapter state changes, so that STATE_ON starts scanning and
 * STATE_TURNING_OFF stops it. startScanning posts scanLoop, which runs scanCycle. scanCycle
 * decides from per-address report counts whether the phone is a fast device (the same address is
 * reported more than once per scan) or a slow one, and for slow devices it stops, clears and
 * restarts the scan every scanInterval ms. If nothing has been reported for 30 s, it goes into
 * standby: it stops, then 10 s later restarts in low-power mode.
 */
package com.dratetro.cps.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dratetro.cps.plugins.BluetoothLEScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class handling bluetooth le changes.
 */
@TargetApi(21)
public class BluetoothLEProvider {

    private static final String logTag = BluetoothLEProvider.class.getSimpleName();
    private final BluetoothAdapter bluetoothAdapter;
    private final int retryCount = 0;
    private final BluetoothLEScanner scanner;
    private final Context context;
    private boolean loopScheduled = false;
    /**
     * Guards deviceCounts in countDevice and hasRepeatedDevice.
     */
    ReentrantLock lock = new ReentrantLock();
    private BluetoothAdapter.LeScanCallback leCallback;
    private ScanCallback scanCallback = null;
    private final Handler handler;
    private boolean fallbackMode = false;
    /**
     * Maps each device address to the number of results seen for it since the last
     * clearDeviceCounts.
     */
    private final HashMap<String, Integer> deviceCounts = new HashMap<>();
    private List<BluetoothAdapter.LeScanCallback> callbacks;
    private boolean paused = false;
    private boolean enableRequested = false;
    private boolean standbyMode = false;
    /**
     * Set on every result, even while paused, and on each scan start; scanCycle measures the 30 s
     * standby timeout from it.
     */
    private long lastScanTime = 0;
    private boolean retryAllowed;
    private BLEDeviceType deviceType;
    /**
     * Static, so the value is shared by every instance; it starts at 2500 ms, and the shown code
     * only ever changes it to 500 ms once a slow device is found.
     */
    private static int scanInterval = 2500;
    private boolean permissionRequested = true;
    private boolean scanning = false;
    /**
     * This same Runnable object is also the token for the standby restart, which lets stopLoop
     * remove both.
     */
    private final Runnable scanLoop = new Runnable() {
        @Override
        public void run() {
            scanCycle();
        }
    };

    /**
     * Initializes a new BluetoothLEProvider
     * @param context the current context hook
     * @param handler the handler
     * @param scanner attached {@link BluetoothLEScanner}
     */
    public BluetoothLEProvider(Context context, Handler handler, BluetoothLEScanner scanner) {
        this.context = context;
        this.handler = handler;
        this.scanner = scanner;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Counts and forwards a result only while not paused, but still refreshes lastScanTime, so
        // results that arrive during a pause keep scanCycle out of standby.
        leCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanData) {

                if (!paused) {
                    countDevice(device.getAddress());
                    if (callbacks != null) {
                        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                            callback.onLeScan(device, rssi, scanData);
                        }
                    }
                }
                lastScanTime = System.currentTimeMillis();
            }
        };

        retryAllowed = true;
        deviceType = BLEDeviceType.NOT_DETERMINED;

        // Converts scan results to the LeScanCallback form, passing the raw scan record bytes, so
        // batch and single results follow the same path as legacy callbacks.
        scanCallback = new ScanCallback() {

            // Clears scanning so that the startScanning triggered by the STATE_ON broadcast does
            // not return early.
            private void restartScan() {
                scanning = false;
                bluetoothAdapter.enable();
            }

            public void reportResult(ScanResult result) {
                leCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

                for (ScanResult result : results) {
                    reportResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Recovers from a registration failure only once per instance: retryAllowed is
                // cleared, and nothing in the shown code sets it again.
                if (retryAllowed && errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {

                    if (bluetoothAdapter.isEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                        // Marks the enable as requested so that enableBluetooth does not ask the
                        // user while the adapter is off on purpose; it is turned back on 2 s
                        // later.
                        enableRequested = true;
                        retryAllowed = false;
                        bluetoothAdapter.disable();

                        handler.postDelayed(() -> {
                            restartScan();
                        }, 2000);
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                reportResult(result);
            }
        };
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Stops before the adapter goes down; paused makes leCallback drop results
                        // and scanCycle return.
                        stopScanning();
                        paused = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // startScanning does not check paused, so the scan starts first and paused
                        // is cleared afterwards.
                        startScanning();
                        paused = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * checks if this provider has already detected a device twice
     *
     * @return true if already detected
     */
    private boolean hasRepeatedDevice() {
        // Returns true as soon as any count exceeds 1; with counts {A:1, B:2} it returns true
        // because B was reported twice.
        try {
            lock.lock();

            for (Integer count : deviceCounts.values()) {
                if (count > 1) {
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Clears up all detected devices stored
     */
    private void clearDeviceCounts() {
        deviceCounts.clear();
    }

    /**
     * Counts detected devices based on the mac address
     * @param address the examined mac address string
     */
    private void countDevice(String address) {

        // Once a fast device is detected, counting stops, because the classification no longer
        // needs it.
        if (deviceType == BLEDeviceType.FAST_DEVICE) {
            return;
        }

        lock.lock();

        // A first report finds no entry and stores 1; a second report for the same address stores
        // 2.
        Integer count = deviceCounts.get(address);
        if (count == null) {
            count = 0;
        }
        deviceCounts.put(address, ++count);
        lock.unlock();
    }

    /**
     * Scan loop
     */
    private void scanCycle() {
        if (paused) {
            return;
        }
        // Standby when no result or scan start has happened for more than 30 s; for example, 31
        // 000 ms since lastScanTime gives standby.
        if ((System.currentTimeMillis() - this.lastScanTime) > 30000) {
            standbyMode = true;
        } else {
            standbyMode = false;
        }

        if (!standbyMode) {

            // stopScanning resets deviceType, so each slow cycle classifies again from the counts
            // gathered during the last interval.
            if (deviceType == BLEDeviceType.NOT_DETERMINED) {
                if (hasRepeatedDevice()) {
                    deviceType = BLEDeviceType.FAST_DEVICE;
                    scanner.setIsFastDevice();
                } else {
                    scanner.setIsSlowDevice();
                    deviceType = BLEDeviceType.SLOW_DEVICE;
                    scanInterval = 500;
                }
            }
            // On a fast device the loop is not posted again, and the scan runs on without
            // restarts.
            if (!getIsFastDevice()) {
                stopScanning();
                clearDeviceCounts();
                startScanning();
                handler.postDelayed(scanLoop, scanInterval);
            }

        } else {
            stopScanning();
            // Posted with scanLoop as its token, so that stopLoop removes it with the loop.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // standbyMode is still true here, so this restart uses SCAN_MODE_LOW_POWER; it
                    // also refreshes lastScanTime, so the next cycle, 3.5 s later, leaves standby.
                    startScanning();

                    handler.postDelayed(scanLoop, 3500);
                }
            }, scanLoop, SystemClock.uptimeMillis() + 10000);
        }
    }

    /**
     * Enables the bluetooth adapter in case it is off
     */
    public void enableBluetooth() {

        // enableRequested is set below on every call and never cleared in the shown code, so only
        // the first call can act.
        if (!isBluetoothEnabled() && !enableRequested) {
            try {
                // From API 33, or without BLUETOOTH_ADMIN, the system enable dialog is shown
                // instead; NEW_TASK is needed because context may not be an Activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                } else {
                    if (bluetoothAdapter != null)
                        bluetoothAdapter.enable();
                }
            } catch (SecurityException se) {

            }
        }
        enableRequested = true;
    }

    /**
     * Checks if we have detected a fast device or not.
     * @return true if a fast device has been detected.
     */
    public boolean getIsFastDevice() {
        return deviceType == BLEDeviceType.FAST_DEVICE;
    }

    /**
     * Checks if permission has been given for this class.
     * @return true if permission has already been given
     */
    public boolean hasPermission() {
        // Needs both location permissions, plus BLUETOOTH_SCAN from API 31.
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks if bluetooth is enabled or not
     * @return true if bluetooth is enabled
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Called on an 'on pause events'
     */
    public void onPause() {
        paused = true;
        stopLoop();
        stopScanning();
    }

    /**
     * Removes the pending scan loop, so that the next startScanning posts the only one.
     */
    private void stopLoop() {
        // Cleared so that the next startScanning posts the loop again.
        loopScheduled = false;
        handler.removeCallbacks(scanLoop);
        // Also drops the standby restart that scanCycle posts with scanLoop as its token.
        handler.removeCallbacksAndMessages(scanLoop);
    }

    /**
     * Called on 'on resume' events
     */
    public void onResume() {
        paused = false;
        startScanning();
    }

    /**
     * registers a le callback
     * @param callback callback to register
     */
    public void registerCallback(BluetoothAdapter.LeScanCallback callback) {
        // A copy-on-write list lets leCallback iterate it while callbacks are added or removed
        // from another thread.
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
        }

        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Requests fine location from the user if it has not already been given.
     */
    public void requestFineLocation() {
        if (!this.hasPermission() && !permissionRequested) {
            // The context must be an Activity, since it is cast here; below API 31 no permission
            // is requested, and the result arrives under request code 24.
            if (Build.VERSION.SDK_INT == 31) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, 24);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 24);
            }
            permissionRequested = true;
        }
    }

    /**
     * Starts scanning of bluetooth le devices
     */
    public void startScanning() {

        // Checks run in order: enable the adapter, then obtain permission, and only then scan;
        // each of the first two cases returns without scanning and relies on a later call.
        if (!isBluetoothEnabled()) {
            enableBluetooth();
        } else if (!hasPermission()) {
            requestFineLocation();
        } else {
            if (scanning)
                return;
            if (isBluetoothEnabled() && hasPermission()) {
                int mode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                if (standbyMode) {
                    mode = ScanSettings.SCAN_MODE_LOW_POWER;
                }
                @SuppressLint("MissingPermission") ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(mode)
                        .build();
                // An empty filter list means results are not filtered.
                List<ScanFilter> filters = new ArrayList<>();
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
                scanning = true;
                lastScanTime = System.currentTimeMillis();

                // Posts the loop only if none is scheduled; scanCycle posts its own follow-ups
                // directly.
                if (!loopScheduled && deviceType != BLEDeviceType.FAST_DEVICE) {
                    loopScheduled = true;
                    handler.postDelayed(scanLoop, scanInterval);
                }
            }
        }
    }

    /**
     * stops the bluetooth le scanner if it is scanning.
     */
    public void stopScanning() {
        if (scanning) {
            if (bluetoothAdapter != null) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            }

            scanning = false;
            // Resetting the type makes the next scanCycle classify the device again.
            deviceType = BLEDeviceType.NOT_DETERMINED;
        }
    }

    /**
     * Teardown this instance. Unregisters receivers and stops the bluetooth le scanner.
     */
    public void teardown() {
        // A scanLoop that is still pending finds paused and returns at once.
        paused = true;
        loopScheduled = false;

        // Must run only once per instance, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(stateReceiver);
        stopScanning();
    }

    /**
     * Unregisters a previously registered callback
     * @param callback callback to unregister
     */
    public void unregisterCallback(BluetoothAdapter.LeScanCallback callback) {
        if (callbacks != null) {
            callbacks.remove(callback);
        }

        // Removing the last listener stops both the loop and the scan; a later startScanning or
        // onResume starts them again.
        if (callbacks == null || callbacks.isEmpty()) {
            stopLoop();
            stopScanning();
        }
    }

    /**
     * Enum to differ between the different types of bluetooth le devices.
     */
    public enum BLEDeviceType {
        /**
         * The state before the first classification and after every stopScanning.
         */
        NOT_DETERMINED,
        SLOW_DEVICE,
        FAST_DEVICE
    }
}
