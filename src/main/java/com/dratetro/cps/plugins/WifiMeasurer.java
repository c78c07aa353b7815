/*
 * Plugin that takes a Wi-Fi measurement at a position the caller supplies and forwards the
 * resulting hotspot through the plugin event path. launchPlugin must run first to obtain the
 * scanner; runWifiMeasurement then starts a scan, and the scanner reports back through
 * onNewMeasurement. Teardown clears the scanner, which turns both later requests and late
 * callbacks into no-ops.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;
import com.dratetro.cps.wifi.WifiScanner;

import java.lang.reflect.InvocationTargetException;

public class WifiMeasurer extends ACpsPlugin implements IWifiFMeasurementCallback {
    private WifiScanner scanner;

    private void forwardHotspot(Hotspot hotspot) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        super.onEvent(hotspot);
    }

    @Override
    public void launchPlugin() {
        new StringBuilder().append("Plugin ").append(pluginName()).append(" was loaded.");
        // Passes this plugin as the callback, so scan results arrive in onNewMeasurement.
        scanner = WifiScanner.getInstance(ctx,this);

    }

    @Override
    public void onNewMeasurement(Hotspot hotspot) {
        try {
            // The field is read once, so the null check and stopScan use the same reference even
            // if teardown clears the field meanwhile.
            WifiScanner current = scanner;
            if (current == null) {
                return;
            }
            // The scan is stopped before the hotspot is forwarded, so each runWifiMeasurement call
            // is followed by at most this one forwarding step.
            current.stopScan();
            forwardHotspot(hotspot);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.WIFI_MEASURER;
    }

    public void runWifiMeasurement(LatLong ll){
        // Does nothing without a position or before launch and after teardown, because scanner is
        // null in those states.
        if(ll != null && scanner != null){
            new StringBuilder().append("Plugin ").append(pluginName()).append(" is creating a new Measurement Point @ ").append(ll);
            scanner.startScanWithPosition(ll);

        }
    }

    @Override
    public void teardown() {
        new StringBuilder().append("Plugin ").append(pluginName()).append(" was torn down.");
        super.teardown();
        // Cleared after super.teardown, so any measurement that arrives later returns early in
        // onNewMeasurement.
        this.scanner = null;
    }

    @Override
    public float version() {
        return 1.0f;
    }
}
