/*
 * Compares a position with a DevicePosition and returns the latitude and longitude differences
 * either separately or together as a LatLong.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.core.DevicePosition;
import com.dratetro.cps.helper.LatLong;

public interface IPositionComparable {
    LatLong getDiff(DevicePosition devicePosition);

    double getLatitudeDiff(DevicePosition devicePosition);

    double getLongitudeDiff(DevicePosition devicePosition);
}
