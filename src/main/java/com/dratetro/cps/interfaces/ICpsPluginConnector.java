/*
 * Gives plugins read access to the current floor, inaccuracy, relative height, weather, position
 * and bearing. It also offers a settable position callback, the position from a given provider
 * plugin, and a map-matching check for a position on a floor.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

public interface ICpsPluginConnector {
    int getCurrentFloor();
    double getCurrentInaccuracy();
    double getCurrentRelativeHeight();
    IWeather getCurrentWeather();
    LatLong getCurrentPosition();
    double getCurrentBearing();
    IOnPositionCallback getOnPositionCallback();
    void setOnPositionCallback(IOnPositionCallback iOnPositionCallback);
    LatLong getPositionOfPositionProvider(ICps.Plugins provider);
    boolean isValidMapMatchedPosition(LatLong position, int floor);
}
