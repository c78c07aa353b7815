/*
 * Declares one conversion from a signal reading and a reference power to a distance.
 */
package com.dratetro.cps.bluetooth.distance;

public interface IBeaconDistance {
    double getDistance(double rssi, int measurePower);
}
