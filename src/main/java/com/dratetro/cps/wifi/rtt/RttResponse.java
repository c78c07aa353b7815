/*
 * Listener for ranging outcomes: successful results, failure codes, RTT unavailability or missing
 * fine location permission.
 */
package com.dratetro.cps.wifi.rtt;

import android.net.wifi.rtt.RangingResult;

import java.util.List;

public interface RttResponse {
    void onValidRttResponse(List<RangingResult> results);

    void onRttFailed(int errorCode);

    void onRttUnavailable();

    void onMissingFineLocationPermission();
}
