/*
 * Receives each new Wi-Fi measurement as a Hotspot.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.database.Hotspot;

public interface IWifiFMeasurementCallback {
    void onNewMeasurement(Hotspot hotspot);
}
