/*
 * Connects a beacon scanner to a positioner and polls them through scanHandler every 750 ms while
 * the plugin is not paused. launchPlugin builds the provider, the scanner and the positioner,
 * registers the positioner as a scan callback and starts the polling loop. Each poll hands the
 * scanner's current beacons to the positioner, but only when Bluetooth is on. Results come back
 * through onNewBeaconPosition and onNewDebugginObject, which forward them as plugin events and to
 * the debugging bridge. Pausing stops the loop from rescheduling, resuming restarts it, and
 * teardown releases the components and drops any queued poll.
 */
package com.dratetro.cps.plugins;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.bluetooth.BeaconScanner;
import com.dratetro.cps.bluetooth.BluetoothLEProvider;
import com.dratetro.cps.bluetooth.Positioner;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Plugin that scans for Bluetooth LE beacons and reports the positions
 * computed from them.
 */
@TargetApi(18)
public class BluetoothLEScanner extends ACpsPlugin implements IBeaconPositionCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

        private BluetoothLEProvider provider;
        private BeaconScanner beaconScanner;
        private Positioner positioner;
        private boolean pluginStarted = false;
        /**
         * Built with the looper of the thread that constructs the plugin. The polling runnable is
         * posted here.
         */
        private final Handler scanHandler = new Handler();
        /**
         * Read by scanAndPosition to decide whether to post the next poll. onPause sets it and
         * onResume clears it.
         */
        private boolean paused = false;

        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.BLUETOOTH_LE_SCANNER;
        }

        @Override
        public float version() {
                return 0.2f;
        }

        @Override
        public void teardown() {
                super.teardown();
                // Each component is released and set to null so later calls treat it as absent.
                // The positioner is unhooked from the scanner before the scanner reference is
                // dropped.
                if (provider != null) {
                        provider.teardown();
                        provider = null;
                }
                if (beaconScanner != null) {
                        beaconScanner.removeScanCallback(positioner);
                        beaconScanner = null;
                }
                if (positioner != null) {
                        positioner = null;
                }
                // Removes a poll that is still queued, so no earlier post calls scanAndPosition
                // again.
                scanHandler.removeCallbacks(scanTask);
        }

        @Override
        protected void launchPlugin() {
                try {

                        // From Android 12 (API level S), scanning needs the BLUETOOTH_SCAN runtime
                        // permission. Without it the plugin returns without building anything, and
                        // onRequestPermissionsResult relaunches it once the permission is granted.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                                == PackageManager.PERMISSION_DENIED) {
                                return;
                        }

                        BeaconDataHelper beaconData = getBeaconData();
                        // The provider gets the context from the Core's component holder, the
                        // plugin's localHandler, and this plugin as its callback. The scanner and
                        // the positioner use the plugin context.
                        provider = new BluetoothLEProvider(tryToAttachCore().getComponentHolder().getContext(), localHandler, this);
                        beaconScanner = new BeaconScanner(ctx, provider, beaconData);
                        positioner = new Positioner(ctx, this);
                        if (beaconScanner != null) {
                                // The positioner is added as a scan callback before scanning
                                // starts. The first poll then runs at once instead of after 750
                                // ms.
                                beaconScanner.addScanCallback(positioner);
                                beaconScanner.startBeaconScan();
                                scanAndPosition();
                        }
                        pluginStarted = true;
                } catch (Throwable t) {
                        // Any failure during setup, errors included, unloads this plugin through
                        // Core.
                        tryToAttachCore().unloadPlugins(ICps.Plugins.BLUETOOTH_LE_SCANNER);
                }
        }

        @Override
        public Core tryToAttachCore() {
                // Returns the receiver only when it is the Core; any other receiver, or none,
                // gives null.
                if (receiver instanceof Core) {
                        return (Core) receiver;
                }
                return null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                // Only the first result is checked. An empty result array, as Android delivers
                // when the request is cancelled, leaves the plugin unlaunched.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        launchPlugin();
        }

        @Override
        public void onResume() {
                super.onResume();
                paused = false;
                if (provider != null) provider.onResume();
                // A scan task still pending from before the pause is replaced, not doubled.
                scanHandler.removeCallbacks(scanTask);
                scanAndPosition();
        }

        @Override
        public void onPause() {
                super.onPause();
                paused = true;

                if (provider != null) provider.onPause();
        }


        /**
         * Scans for beacons and calculates the position from those
         */

        private void scanAndPosition() {
                // Processing needs both the scanner and the positioner, and the provider is then
                // assumed to be present because launchPlugin creates all three together. A null
                // beacon map is skipped.
                if (beaconScanner != null && positioner != null) {
                        if (provider.isBluetoothEnabled()) {
                                HashMap<String, Beacon> beacons = beaconScanner.getBeacons();
                                if (beacons != null) {
                                        positioner.processBeacons(beacons);
                                }
                        }
                }
                // The next poll is posted even when nothing was processed, so the loop keeps
                // running until the plugin pauses. A poll that runs while paused is not reposted,
                // which ends the chain until onResume.
                if (!paused) {
                        scanHandler.postDelayed(scanTask, 750);
                }
        }

        /**
         * Posted to scanHandler. Each run schedules the next one from inside scanAndPosition.
         */
        final Runnable scanTask = new Runnable() {
                @Override
                public void run() {
                        scanAndPosition();
                }
        };

        /**
         * Returns all beacons scanned during the session
         */

        public HashMap<String, Beacon> getAllScannedBeacons() {
                // Needs a launched plugin, because beaconScanner is null before launchPlugin and
                // after teardown.
                return beaconScanner.getBeaconsAll();
        }

        public BeaconDataHelper getBeaconData() {
                Core c = tryToAttachCore();
                return c != null ? c.getBeaconData() : null;
        }

        public void setIsFastDevice() {
                if (positioner != null)
                        positioner.setIsFastDevice();
        }

        public void setIsSlowDevice() {
                if (positioner != null)
                        positioner.setIsSlowDevice();
        }


        /**
         * A null floor is ignored rather than passed on.
         */
        public void forceFloor(Integer floor) {
                if (floor != null)
                        positioner.forceFloor(floor);
        }

        /**
         * Called by Core through PluginLoader.communicate; the positioner keeps the callbacks.
         */
        public void addProximityCallback(IBeaconProximityCallback callback) {
                positioner.addProximityCallback(callback);
        }

        /**
         * The beacon's data already travel with the proximity events, so only the callback is kept.
         */
        public void addProximityCallback(IBeaconProximityCallback callback, ICpsConnector.BeaconDataWrapper data) {
                addProximityCallback(callback);
        }

        public void removeProximityCallback(IBeaconProximityCallback callback) {
                positioner.removeProximityCallback(callback);
        }

        /**
         * Forwards each position result as a plugin event. Any exception from the dispatch is
         * printed and not passed back to the caller.
         */
        @Override
        public void onNewBeaconPosition(LatLong latLong, Double accuracy, Integer floor, Boolean indoor, Integer source) {
                try {
                        dispatchBeaconEvent(latLong, accuracy, floor, indoor, source);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        private void dispatchBeaconEvent(LatLong latLong, Double accuracy, Integer floor, Boolean indoor, Integer source) throws IllegalAccessException,
                IllegalArgumentException, InvocationTargetException {
                // onEvent declares these reflection exceptions, and this method passes them up to
                // onNewBeaconPosition.
                super.onEvent(latLong, accuracy, floor, indoor, source);
        }

        @Override
        public void onNewDebugginObject(IDebuggable stats) {
                // Stats objects go to the debugging bridge unchanged.
                super.writeToDebuggingBridge(stats);
        }

}
