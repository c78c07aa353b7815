/*
 * Hands the beacons from one scan, keyed by string, on to processing.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.bluetooth.Beacon;

import java.util.HashMap;

public interface IBeaconScanCallback {
    void processBeacons(HashMap<String, Beacon> beacons);
}
