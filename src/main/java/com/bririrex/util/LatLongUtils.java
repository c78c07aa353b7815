/*
 * Geographic helpers that turn a Location into a LatLong and project a point along a bearing over
 * a distance on a spherical Earth.
 */
package com.bririrex.util;

import static com.dratetro.app.android.dratetro.core.Utils.deg;
import static com.dratetro.app.android.dratetro.core.Utils.rad;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import com.dratetro.base.data.Location;
import com.dratetro.cps.helper.LatLong;

public class LatLongUtils {
    public static final double EQUATORIAL_RADIUS = 6378137;


    public static LatLong fromLocation(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    /**
     * @param startPoint start point
     * @param distance   in meter
     * @param bearing    0-360 degree
     * @return lat, long of new point
     */
    public static LatLong getPosFromBearingAndDistance(LatLong startPoint, double distance, double bearing) {
        double lat1 = rad(startPoint.latitude);
        double lon1 = rad(startPoint.longitude);
        // Converts meters to an angular distance in radians by dividing by the equatorial radius
        // in km: 1000 m gives 1/6378.137, about 1.568e-4.
        distance = distance / 1000 / 6378.137;
        bearing = rad(bearing);
        // Great-circle destination step with the bearing measured clockwise from north, so bearing
        // 0 leaves longitude unchanged and only raises latitude.
        double lat2 = asin(sin(lat1) * cos(distance) + cos(lat1) * sin(distance) * cos(bearing));
        double lon2 = lon1 + atan2(sin(bearing) * sin(distance) * cos(lat1), cos(distance) - sin(lat1) * sin(lat2));
        // For example, a raw 3.5 rad becomes 3.5 − 2π ≈ −2.783 rad.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI; // normalize to -180..+180 degrees
        lat2 = deg(lat2);
        lon2 = deg(lon2);
        return new LatLong(lat2, lon2);
    }
}
