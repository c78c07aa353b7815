/*
 * Starts and stops a beacon scan as a pair of calls.
 */
package com.dratetro.cps.interfaces;

public interface IBeaconScan {
    void startBeaconScan();
    void stopBeaconScan();
}
