// Stand-in for the forked VTM library (org.oscim.core.Tile): tile address and size.
package org.oscim.core;

public class Tile {
    /** Tile edge in pixels; the library default. */
    public static int SIZE = 400;

    public final int tileX;
    public final int tileY;
    public final byte zoomLevel;

    public Tile(int tileX, int tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    /** Tile size for the device's density: the default scaled by CanvasAdapter's dpi. */
    public static int calculateTileSize() {
        float scale = org.oscim.backend.CanvasAdapter.getScale();
        return Math.max(64, (int) (SIZE * scale));
    }

    public BoundingBox getBoundingBox() {
        double n = 1L << zoomLevel;
        double minLon = MercatorProjection.toLongitude(tileX / n);
        double maxLon = MercatorProjection.toLongitude((tileX + 1) / n);
        double maxLat = MercatorProjection.toLatitude(tileY / n);
        double minLat = MercatorProjection.toLatitude((tileY + 1) / n);
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile)) return false;
        Tile t = (Tile) o;
        return t.tileX == tileX && t.tileY == tileY && t.zoomLevel == zoomLevel;
    }

    @Override
    public int hashCode() {
        return (tileX * 31 + tileY) * 31 + zoomLevel;
    }

    @Override
    public String toString() {
        return "[X:" + tileX + ", Y:" + tileY + ", Z:" + zoomLevel + "]";
    }
}
