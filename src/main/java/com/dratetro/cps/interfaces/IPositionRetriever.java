/*
 * Collects position input per device UUID. This input includes beacon positions with distances,
 * Wi-Fi and Wi-Fi RTT positions, bearing, floor and inaccuracy, and marks for whether a device's
 * position is valid. Reads give the current position per device or overall, along with floor,
 * inaccuracy and bearing. Forcing a floor or position and disabling the Wi-Fi movement lock
 * override the collected input.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

import java.util.UUID;

public interface IPositionRetriever {

    void insertInaccuracy(UUID deviceUUID, double accuracy);

    void forceFloor(int selectedFloor);

    void insertNewFloor(UUID deviceUUID, int floor, Boolean isMapmatched);

    void addNewBeaconPosition(UUID deviceUUID, LatLong position, double distanceInMeter);

    void insertBearing(UUID deviceUUID, double bearing);

    void insertBearingAndDistance(UUID deviceUUID, double bearing, double distance);

    void addNewWifiPosition(UUID deviceUUID, LatLong position);

    void addNewWifiRttPosition(UUID deviceUUID, LatLong position, float inaccuracy);

    void hadWifiMovement(UUID deviceUUID);

    void disableWifiMovementLock();

    void forceCurrentPosition(LatLong targetPosition);

    LatLong getCurrentPosition(UUID deviceUUID);

    LatLong getCurrentPosition();

    /**
     * Boxed Integer, so callers must allow for null.
     */
    Integer getFloor();

    double getInaccuracy();

    double getBearing();

    void setValidPosition(UUID deviceUUID);

    void setInvalidPosition(UUID deviceUUID);

    void hasValidPosition(UUID deviceUUID);
}
