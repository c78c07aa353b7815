// Stand-in for the forked VTM library (org.oscim.tiling.source.mapfile.Projection): mercator pixel
// coordinates of a whole map of Tile.SIZE tiles at a zoom level.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;

public final class Projection {
    private Projection() {
    }

    public static long getMapSize(int zoomLevel) {
        return (long) Tile.SIZE << zoomLevel;
    }

    public static double latitudeToPixelY(double latitude, int zoomLevel) {
        return MercatorProjection.latitudeToY(latitude) * getMapSize(zoomLevel);
    }

    public static double longitudeToPixelX(double longitude, int zoomLevel) {
        return MercatorProjection.longitudeToX(longitude) * getMapSize(zoomLevel);
    }

    public static double pixelYToLatitude(double pixelY, int zoomLevel) {
        return MercatorProjection.toLatitude(pixelY / getMapSize(zoomLevel));
    }

    public static double pixelXToLongitude(double pixelX, int zoomLevel) {
        return MercatorProjection.toLongitude(pixelX / getMapSize(zoomLevel));
    }
}
