// Stand-in for the forked VTM library (org.oscim.core.GeoPoint): a latitude/longitude pair in
// degrees, exposed as the fork's public lat/lon fields.
package org.oscim.core;

public class GeoPoint implements Comparable<GeoPoint> {
    public final double lat;
    public final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    /** Great-circle distance in metres. */
    public double sphericalDistance(GeoPoint other) {
        double dLat = Math.toRadians(other.lat - lat);
        double dLon = Math.toRadians(other.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * MercatorProjection.EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public int compareTo(GeoPoint o) {
        int c = Double.compare(lon, o.lon);
        return c != 0 ? c : Double.compare(lat, o.lat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint g = (GeoPoint) o;
        return Double.compare(g.lat, lat) == 0 && Double.compare(g.lon, lon) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(lat) + Double.hashCode(lon);
    }

    @Override
    public String toString() {
        return "[lat=" + lat + ",lon=" + lon + "]";
    }
}
