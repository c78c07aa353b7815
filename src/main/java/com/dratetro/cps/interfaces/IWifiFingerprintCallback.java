/*
 * Receives a fingerprint position as raw latitude and longitude.
 */
package com.dratetro.cps.interfaces;

public interface IWifiFingerprintCallback {
    void onNewFingerPrint(double latitude, double longitude);
}
