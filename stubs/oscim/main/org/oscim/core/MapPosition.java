// Stand-in for the forked VTM library (org.oscim.core.MapPosition): the camera: mercator centre
// x/y in [0, 1], scale (2^zoom), bearing, tilt and roll in degrees.
package org.oscim.core;

public class MapPosition {
    public double x;
    public double y;
    public double scale;
    public float bearing;
    public float tilt;
    public float roll;
    public int zoomLevel;

    public MapPosition() {
        this.scale = 1;
        this.x = 0.5;
        this.y = 0.5;
        this.zoomLevel = 0;
    }

    public MapPosition(double latitude, double longitude, double scale) {
        setScale(scale);
        setPosition(latitude, longitude);
    }

    public MapPosition set(double x, double y, double scale) {
        this.x = x;
        this.y = y;
        setScale(scale);
        return this;
    }

    public MapPosition set(double x, double y, double scale, float bearing, float tilt) {
        set(x, y, scale);
        this.bearing = bearing;
        this.tilt = tilt;
        return this;
    }

    public void copy(MapPosition other) {
        this.x = other.x;
        this.y = other.y;
        this.scale = other.scale;
        this.bearing = other.bearing;
        this.tilt = other.tilt;
        this.roll = other.roll;
        this.zoomLevel = other.zoomLevel;
    }

    public MapPosition setPosition(double latitude, double longitude) {
        this.x = MercatorProjection.longitudeToX(longitude);
        this.y = MercatorProjection.latitudeToY(latitude);
        return this;
    }

    public MapPosition setPosition(GeoPoint p) {
        return setPosition(p.lat, p.lon);
    }

    public MapPosition setX(double x) {
        this.x = x;
        return this;
    }

    public MapPosition setY(double y) {
        this.y = y;
        return this;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getScale() {
        return scale;
    }

    /** The scale; the zoom level follows as its whole-number log2. */
    public MapPosition setScale(double scale) {
        this.scale = scale;
        this.zoomLevel = Math.max(0, (int) Math.floor(Math.log(scale) / Math.log(2) + 1e-9));
        return this;
    }

    public MapPosition setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        this.scale = 1L << zoomLevel;
        return this;
    }

    public MapPosition setZoom(double zoom) {
        return setScale(Math.pow(2, zoom));
    }

    public double getZoom() {
        return Math.log(scale) / Math.log(2);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public float getBearing() {
        return bearing;
    }

    /** Normalised to (-180, 180]. */
    public MapPosition setBearing(float bearing) {
        float b = bearing % 360;
        if (b > 180) b -= 360;
        else if (b <= -180) b += 360;
        this.bearing = b;
        return this;
    }

    public float getTilt() {
        return tilt;
    }

    public MapPosition setTilt(float tilt) {
        this.tilt = tilt;
        return this;
    }

    public float getRoll() {
        return roll;
    }

    public MapPosition setRoll(float roll) {
        this.roll = roll;
        return this;
    }

    public double getLatitude() {
        return MercatorProjection.toLatitude(y);
    }

    public double getLongitude() {
        return MercatorProjection.toLongitude(x);
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(getLatitude(), getLongitude());
    }

    /** Centres on the box and picks the largest scale at which it fits a viewWidth x viewHeight view. */
    public void setByBoundingBox(BoundingBox bbox, int viewWidth, int viewHeight) {
        double minX = MercatorProjection.longitudeToX(bbox.getMinLongitude());
        double minY = MercatorProjection.latitudeToY(bbox.getMaxLatitude());
        double dx = Math.abs(MercatorProjection.longitudeToX(bbox.getMaxLongitude()) - minX);
        double dy = Math.abs(MercatorProjection.latitudeToY(bbox.getMinLatitude()) - minY);
        double zx = viewWidth / (dx * Tile.SIZE);
        double zy = viewHeight / (dy * Tile.SIZE);
        double s = Math.min(zx, zy);
        // This stub falls back to scale 2^20 when the box has no width and height or the view is
        // empty. VTM's MapPosition has no such guard and keeps the quotient as computed, so it
        // gets an infinite, NaN or zero scale.
        if (Double.isNaN(s) || Double.isInfinite(s) || s <= 0) s = 1 << 20;
        setScale(s);
        x = minX + dx / 2;
        y = minY + dy / 2;
    }

    @Override
    public String toString() {
        return "[X:" + x + ", Y:" + y + ", Z:" + zoomLevel + "] lat:" + getLatitude()
                + ", lon:" + getLongitude() + " bearing:" + bearing + " tilt:" + tilt;
    }
}
