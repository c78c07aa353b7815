// Stand-in for the forked VTM library (org.oscim.core.BoundingBox): a latitude/longitude box with
// the fork's four-sided extendMargin and toBox.
package org.oscim.core;

import java.util.List;

public class BoundingBox {
    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    /** The smallest box holding all points. */
    public BoundingBox(List<GeoPoint> points) {
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GeoPoint p : points) {
            minLat = Math.min(minLat, p.lat);
            minLon = Math.min(minLon, p.lon);
            maxLat = Math.max(maxLat, p.lat);
            maxLon = Math.max(maxLon, p.lon);
        }
        this.minLatitude = minLat;
        this.minLongitude = minLon;
        this.maxLatitude = maxLat;
        this.maxLongitude = maxLon;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public double getLatitudeSpan() {
        return maxLatitude - minLatitude;
    }

    public double getLongitudeSpan() {
        return maxLongitude - minLongitude;
    }

    public GeoPoint getCenterPoint() {
        return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }

    public boolean contains(GeoPoint p) {
        return contains(p.lat, p.lon);
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= minLatitude && latitude <= maxLatitude
                && longitude >= minLongitude && longitude <= maxLongitude;
    }

    /** Grows the box by the given distance on every side, clamped to the valid coordinate range. */
    public BoundingBox extendMeters(int meters) {
        if (meters == 0) return this;
        double dLat = meters / (Math.PI * MercatorProjection.EARTH_RADIUS / 180);
        double lat = Math.max(Math.abs(minLatitude), Math.abs(maxLatitude));
        double dLon = dLat / Math.max(Math.cos(Math.toRadians(Math.min(lat, 89))), 1e-6);
        return new BoundingBox(Math.max(MercatorProjection.LATITUDE_MIN, minLatitude - dLat),
                Math.max(-180, minLongitude - dLon),
                Math.min(MercatorProjection.LATITUDE_MAX, maxLatitude + dLat),
                Math.min(180, maxLongitude + dLon));
    }

    /**
     * Grows each side by a percentage of the box's span: left/right of the longitude span,
     * top/bottom of the latitude span. (2, 2, 50, 20) adds 2 % west and north, 50 % east and 20 %
     * south.
     */
    public BoundingBox extendMargin(float left, float top, float right, float bottom) {
        double lonSpan = getLongitudeSpan() / 100;
        double latSpan = getLatitudeSpan() / 100;
        return new BoundingBox(
                Math.max(MercatorProjection.LATITUDE_MIN, minLatitude - latSpan * bottom),
                Math.max(-180, minLongitude - lonSpan * left),
                Math.min(MercatorProjection.LATITUDE_MAX, maxLatitude + latSpan * top),
                Math.min(180, maxLongitude + lonSpan * right));
    }

    /** The box with x as latitude and y as longitude, the order the marker index uses. */
    public Box toBox() {
        return new Box(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox b = (BoundingBox) o;
        return b.minLatitude == minLatitude && b.minLongitude == minLongitude
                && b.maxLatitude == maxLatitude && b.maxLongitude == maxLongitude;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    @Override
    public String toString() {
        return "BoundingBox [minLat=" + minLatitude + ", minLon=" + minLongitude
                + ", maxLat=" + maxLatitude + ", maxLon=" + maxLongitude + "]";
    }
}
