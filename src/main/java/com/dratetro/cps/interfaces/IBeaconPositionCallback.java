/*
 * Receives beacon-based positions along with user height, beacon count, a hive flag and the floor.
 * It also receives debugging objects and can ask for a Core to attach.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;

public interface IBeaconPositionCallback {
    void onNewBeaconPosition(LatLong currentPosition, Double heightOfUser, Integer numberOfCurrentBeacons, Boolean weightHive, Integer floor);
    void onNewDebugginObject(IDebuggable debuggable);
    Core tryToAttachCore();
}
