// Stand-in for the forked VTM library (org.oscim.core.MercatorProjection): spherical web
// mercator with x and y in [0, 1] over the whole world.
package org.oscim.core;

public final class MercatorProjection {
    public static final double EARTH_RADIUS = 6378137.0;
    public static final double LATITUDE_MAX = 85.05112877980659;
    public static final double LATITUDE_MIN = -LATITUDE_MAX;

    private MercatorProjection() {
    }

    public static double longitudeToX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    public static double latitudeToY(double latitude) {
        double lat = Math.max(LATITUDE_MIN, Math.min(LATITUDE_MAX, latitude));
        double sinLatitude = Math.sin(lat * (Math.PI / 180));
        return 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
    }

    public static double toLongitude(double x) {
        return 360.0 * (x - 0.5);
    }

    public static double toLatitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * (2 * Math.PI))) / Math.PI;
    }

    public static Point project(GeoPoint p, Point reuse) {
        if (reuse == null) reuse = new Point();
        reuse.x = longitudeToX(p.lon);
        reuse.y = latitudeToY(p.lat);
        return reuse;
    }

    public static GeoPoint fromMercator(double x, double y) {
        return new GeoPoint(toLatitude(y), toLongitude(x));
    }

    /** Metres per pixel at the given latitude and map scale. */
    public static double groundResolution(double latitude, double scale) {
        return Math.cos(latitude * (Math.PI / 180)) * 2 * Math.PI * EARTH_RADIUS / (Tile.SIZE * scale);
    }

    /** Pixel position of the point inside the tile, from the tile's top-left corner. */
    public static Point getPixelRelativeToTile(GeoPoint p, Tile tile) {
        double mapSize = Tile.SIZE * (double) (1L << tile.zoomLevel);
        double px = longitudeToX(p.lon) * mapSize - tile.tileX * (double) Tile.SIZE;
        double py = latitudeToY(p.lat) * mapSize - tile.tileY * (double) Tile.SIZE;
        return new Point(px, py);
    }
}
