/*
 * Receives Bluetooth LE scan results and keeps one Beacon per device address for every iBeacon
 * seen. A subset map holds only beacons whose UUID is in the list taken from the data helper.
 * onLeScan hands each result to Core.executor; the task locks the scanner, so map changes are
 * serialized with the synchronized getters. Registered callbacks are told after each iBeacon
 * packet, and startBeaconScan connects the scanner to the provider.
 */
package com.dratetro.cps.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.interfaces.IBeaconScan;
import com.dratetro.cps.interfaces.IBeaconScanCallback;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconScanner implements BluetoothAdapter.LeScanCallback, IBeaconScan {
    private static final String TAG = "BeaconScanner";

    private ArrayList<IBeaconScanCallback> scanCallbacks;

    private Context context;
    private BeaconDataHelper beaconDataHelper;
    /**
     * Beacons whose UUID is in the specific UUID list
     */
    private HashMap<String, Beacon> beacons = new HashMap<String, Beacon>();

    /**
     * Every iBeacon seen, keyed by device address; beacons holds the same Beacon objects for the
     * listed UUIDs, so updates show in both maps.
     */
    private HashMap<String, Beacon> beaconsAll = new HashMap<String, Beacon>();

    /**
     * Decides which new beacons also go into beacons; when it is null, no new beacon is added
     * there.
     */
    private ArrayList<String> specificUUIDs = new ArrayList<String>();
    private final int updateIntervalMs = 2500;
    private BluetoothLEProvider provider;

    public BeaconScanner(Context context, BluetoothLEProvider provider, BeaconDataHelper beaconDataHelper) {
        this.context = context;
        this.provider = provider;
        setBeaconDataHelper(beaconDataHelper);
    }

    /**
     * Passes the filtered map itself, not a copy as getBeacons returns; it runs while the scanner
     * lock is held.
     */
    private void notifyCallbacks() {
        if (scanCallbacks != null) {
            for (IBeaconScanCallback callback : this.scanCallbacks) {
                callback.processBeacons(beacons);
            }
        }
    }

    public synchronized void addScanCallback(IBeaconScanCallback callback) {
        if (this.scanCallbacks == null) {
            this.scanCallbacks = new ArrayList<>();
        }
        this.scanCallbacks.add(callback);
    }

    public synchronized HashMap<String, Beacon> getBeacons() {
        // a copy: callers iterate it while new beacons are put
        return new HashMap<>(beacons);
    }

    public synchronized HashMap<String, Beacon> getBeaconsAll() {
        // a copy: callers iterate it while new beacons are put
        return new HashMap<>(beaconsAll);
    }

    /**
     * Only filtered beacons whose last update lies within maxTimeDiff ms of now; with 2000, a
     * beacon last seen 2500 ms ago is left out.
     */
    public synchronized HashMap<String, Beacon> getLastUpdatedBeacons(int maxTimeDiff) {
        HashMap<String, Beacon> updated = new HashMap<>();
        for (Beacon b : beacons.values()) {
            if (b.getLastSeen() >= System.currentTimeMillis() - maxTimeDiff) {
                updated.put(b.getAddress(), b);
            }
        }
        return updated;
    }


    @Override
    public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The scan callback only schedules the work, so parsing and filter updates run on the
        // executor thread.
        Core.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locks on the scanner itself, the same monitor as the synchronized getters.
                synchronized (BeaconScanner.this) {
                    if (device == null) {
                        return;
                    }
                    // empty scan records are ignored
                    if (scanRecord.length == 0) {
                        return;
                    }
                    if (BluetoothUtils.isIBeacon(scanRecord)) {
                        // The lookup uses the full map, so beacons outside the UUID list are also
                        // kept current.
                        Beacon existingBeacon = beaconsAll.get(device.getAddress());
                        if (existingBeacon != null) {
                            existingBeacon.update(rssi);
                        } else {
                            // The device address is passed as both name and address.
                            Beacon beacon = new Beacon(scanRecord, device.getAddress(), device.getAddress(), rssi, beaconDataHelper);
                            beaconsAll.put(device.getAddress(), beacon);
                            // The UUID filter is checked only when a beacon is first seen, so a
                            // later change to the list does not move existing beacons.
                            if (specificUUIDs != null && specificUUIDs.contains(BluetoothUtils.getUUIDString(scanRecord))) {
                                beacons.put(device.getAddress(), beacon);
                            }
                        }
                        BeaconScanner.this.notifyCallbacks();
                    }
                }
            }
        });
    }

    public synchronized void removeScanCallback(IBeaconScanCallback callback) {
        if (this.scanCallbacks != null) {
            this.scanCallbacks.remove(callback);
        }
    }

    /**
     * A non-null helper replaces the UUID filter with its list; a null helper keeps the current
     * filter.
     */
    public void setBeaconDataHelper(BeaconDataHelper beaconDataHelper) {
        this.beaconDataHelper = beaconDataHelper;
        if (beaconDataHelper != null) this.specificUUIDs = beaconDataHelper.getUUIDList();
    }

    public void setSpecificUUIDs(ArrayList<String> uuids) {
        this.specificUUIDs = uuids;
    }

    @Override
    public void startBeaconScan() {
        // Registering before starting means this scanner is attached when results begin to arrive.
        provider.registerCallback(this);
        provider.startScanning();
    }

    @Override
    public void stopBeaconScan() {
        // Detaches this scanner from the provider; no stop call is made on the provider here.
        provider.unregisterCallback(this);
    }

}
