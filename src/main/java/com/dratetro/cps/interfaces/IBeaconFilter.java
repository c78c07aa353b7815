/*
 * Reduces an array of scanned beacons to a single RSSI value through filterRssi.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.bluetooth.Beacon;

public interface IBeaconFilter {
    double filterRssi(Beacon[] allBeacons);
}
