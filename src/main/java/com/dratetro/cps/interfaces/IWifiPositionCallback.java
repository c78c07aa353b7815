/*
 * Receives Wi-Fi fingerprint positions as LatLong, along with debugging objects.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

public interface IWifiPositionCallback {
    void onNewFingerPrint(LatLong currentPosition);
    void onNewDebugginObject(IDebuggable debuggable);
}
