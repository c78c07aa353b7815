/*
 * Plugin that turns Wi-Fi positioning results into plugin events carrying a LatLong, and passes
 * the positioner's debugging objects to the debugging bridge. Launch creates a WifiPositioner,
 * registers this plugin as its callback and starts scanning. Positions then arrive in
 * onNewFingerPrint and go out through onEvent. Teardown runs the base teardown first and then
 * stops and unregisters the positioner.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IWifiPositionCallback;
import com.dratetro.cps.wifi.WifiPositioner;

import java.lang.reflect.InvocationTargetException;

public class WifiPosition extends ACpsPlugin implements IWifiPositionCallback {
    private WifiPositioner positioner;

    private void dispatchPosition(LatLong ll) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(ll);
    }

    @Override
    public void launchPlugin() {
        this.positioner = new WifiPositioner(ctx);
        // The callback is registered before startScan, so no result can arrive before a receiver
        // exists.
        positioner.registerWifiFingerPrintCallback(this);
        positioner.startScan();
        new StringBuilder().append("Plugin ").append(pluginName()).append(" was loaded.");

    }

    @Override
    public void onNewDebugginObject(IDebuggable object) {
        // Debugging objects from the positioner skip the event path and go straight to the base
        // class's debugging bridge.
        super.writeToDebuggingBridge(object);
    }

    @Override
    public void onNewFingerPrint(LatLong ll) {
        new StringBuilder().append("A new WiFi Position was collected in ").append(pluginName());
        try {
            // Reflection failures from the event dispatch are printed and swallowed, so the
            // positioner's callback thread never sees them.
            dispatchPosition(ll);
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
        return ICps.Plugins.WIFI_POSITION;
    }

    @Override
    public void teardown() {
        super.teardown();
        // The null check lets teardown run when launchPlugin never ran or has already been undone.
        if (this.positioner != null) {
            this.positioner.stopScan();
            this.positioner.unregisterWifiFingerPrintCallback();
        }
        this.positioner = null;
        new StringBuilder().append("Plugin ").append(pluginName()).append(" was torn down.");
    }

    @Override
    public float version() {
        return 1.0f;
    }
}
