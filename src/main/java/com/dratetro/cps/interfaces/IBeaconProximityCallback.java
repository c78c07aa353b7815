/*
 * Reports each proximity event with whether its condition holds, and new positions from beacons in
 * range. @Keep stops code shrinking from removing the type.
 */
package com.dratetro.cps.interfaces;

import androidx.annotation.Keep;

import com.dratetro.cps.abstracts.AProximityEvent;

@Keep
public interface IBeaconProximityCallback {
    void onProximityCallback(IProximityEvent proximityEvent, boolean isConditionFulfilled);
    void onNewPosition(AProximityEvent beaconInRange);
}
