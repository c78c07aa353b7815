// Stand-in for the forked VTM library (org.oscim.map.Viewport): the camera state and the
// screen/map conversions, computed for a top-down view (tilt is kept as a value but does not
// distort the projection, since nothing is drawn). Map pixels are mercator units times
// Tile.SIZE * scale; screen pixels are rotated by the bearing around the view centre, which the
// pivot may shift away from the middle of the view.
package org.oscim.map;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;

public class Viewport {
    public static final int MIN_ZOOM_LEVEL = 2;
    public static final int MAX_ZOOM_LEVEL = 20;
    public static final float MIN_TILT = 0;
    public static final float MAX_TILT = 65;

    protected final MapPosition mPos = new MapPosition();
    protected float mWidth;
    protected float mHeight;
    protected float mPivotX;
    protected float mPivotY;

    protected int mMinZoomLevel = MIN_ZOOM_LEVEL;
    protected int mMaxZoomLevel = MAX_ZOOM_LEVEL;
    protected float mMinTilt = MIN_TILT;
    protected float mMaxTilt = MAX_TILT;
    protected double mMinX = 0, mMaxX = 1, mMinY = 0, mMaxY = 1;

    public Viewport() {
        mPos.setScale(1 << MIN_ZOOM_LEVEL);
    }

    /** Copies every setting and the position of the other viewport. */
    public void copy(Viewport v) {
        mPos.copy(v.mPos);
        mWidth = v.mWidth;
        mHeight = v.mHeight;
        mPivotX = v.mPivotX;
        mPivotY = v.mPivotY;
        mMinZoomLevel = v.mMinZoomLevel;
        mMaxZoomLevel = v.mMaxZoomLevel;
        mMinTilt = v.mMinTilt;
        mMaxTilt = v.mMaxTilt;
        mMinX = v.mMinX;
        mMaxX = v.mMaxX;
        mMinY = v.mMinY;
        mMaxY = v.mMaxY;
    }

    public int getMinZoomLevel() {
        return mMinZoomLevel;
    }

    public int getMaxZoomLevel() {
        return mMaxZoomLevel;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        mMinZoomLevel = Math.max(0, Math.min(minZoomLevel, mMaxZoomLevel));
        limitPosition(mPos);
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        mMaxZoomLevel = Math.max(maxZoomLevel, mMinZoomLevel);
        limitPosition(mPos);
    }

    public double getMinScale() {
        return 1L << mMinZoomLevel;
    }

    public double getMaxScale() {
        return 1L << mMaxZoomLevel;
    }

    public float getMinTilt() {
        return mMinTilt;
    }

    public float getMaxTilt() {
        return mMaxTilt;
    }

    public void setMinTilt(float minTilt) {
        mMinTilt = minTilt;
        limitPosition(mPos);
    }

    public void setMaxTilt(float maxTilt) {
        mMaxTilt = maxTilt;
        limitPosition(mPos);
    }

    /** Keeps the map centre inside the box. */
    public void setMapLimit(BoundingBox box) {
        double x1 = MercatorProjection.longitudeToX(box.getMinLongitude());
        double x2 = MercatorProjection.longitudeToX(box.getMaxLongitude());
        double y1 = MercatorProjection.latitudeToY(box.getMaxLatitude());
        double y2 = MercatorProjection.latitudeToY(box.getMinLatitude());
        mMinX = Math.min(x1, x2);
        mMaxX = Math.max(x1, x2);
        mMinY = Math.min(y1, y2);
        mMaxY = Math.max(y1, y2);
        limitPosition(mPos);
    }

    public BoundingBox getMapLimit() {
        return new BoundingBox(MercatorProjection.toLatitude(mMaxY), MercatorProjection.toLongitude(mMinX),
                MercatorProjection.toLatitude(mMinY), MercatorProjection.toLongitude(mMaxX));
    }

    /** Clamps scale, tilt and centre to the limits; true when something changed. */
    public boolean limitPosition(MapPosition pos) {
        boolean changed = false;
        double scale = Math.max(getMinScale(), Math.min(getMaxScale(), pos.scale));
        if (scale != pos.scale) {
            pos.setScale(scale);
            changed = true;
        }
        float tilt = Math.max(mMinTilt, Math.min(mMaxTilt, pos.tilt));
        if (tilt != pos.tilt) {
            pos.tilt = tilt;
            changed = true;
        }
        double x = Math.max(mMinX, Math.min(mMaxX, pos.x));
        double y = Math.max(mMinY, Math.min(mMaxY, pos.y));
        if (x != pos.x || y != pos.y) {
            pos.x = x;
            pos.y = y;
            changed = true;
        }
        return changed;
    }

    public void setViewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Moves the point the map centre is drawn at: -1..1 of half the view on each axis, 0 is the
     * middle of the view.
     */
    public void setMapViewCenter(float pivotX, float pivotY) {
        mPivotX = Math.max(-1, Math.min(1, pivotX));
        mPivotY = Math.max(-1, Math.min(1, pivotY));
    }

    public float getMapViewCenterX() {
        return mPivotX;
    }

    public float getMapViewCenterY() {
        return mPivotY;
    }

    /** Screen position of the map centre. */
    protected float centerX() {
        return mWidth / 2 * (1 + mPivotX);
    }

    protected float centerY() {
        return mHeight / 2 * (1 + mPivotY);
    }

    /** Copies the position; true when it differed from what pos held. */
    public boolean getMapPosition(MapPosition pos) {
        boolean changed = pos.x != mPos.x || pos.y != mPos.y || pos.scale != mPos.scale
                || pos.bearing != mPos.bearing || pos.tilt != mPos.tilt || pos.roll != mPos.roll;
        pos.copy(mPos);
        return changed;
    }

    public void getSyncMapPosition(MapPosition pos) {
        pos.copy(mPos);
    }

    public Viewport getSyncViewport() {
        return this;
    }

    /**
     * The four corners of the view, each widened by add pixels, as pixel offsets from the map
     * centre in unrotated map space: x0,y0 (top left) .. x3,y3 (bottom left).
     */
    public void getMapExtents(float[] box, float add) {
        float cx = centerX(), cy = centerY();
        float[] sx = {-cx - add, mWidth - cx + add, mWidth - cx + add, -cx - add};
        float[] sy = {-cy - add, -cy - add, mHeight - cy + add, mHeight - cy + add};
        double rad = Math.toRadians(-mPos.bearing);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        for (int i = 0; i < 4; i++) {
            box[i * 2] = (float) (sx[i] * cos - sy[i] * sin);
            box[i * 2 + 1] = (float) (sx[i] * sin + sy[i] * cos);
        }
    }

    /** The box holding the view widened by expand pixels. */
    public BoundingBox getBBox(int expand) {
        float[] box = new float[8];
        getMapExtents(box, expand);
        double s = Tile.SIZE * mPos.scale;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            double mx = mPos.x + box[i] / s;
            double my = mPos.y + box[i + 1] / s;
            minX = Math.min(minX, mx);
            maxX = Math.max(maxX, mx);
            minY = Math.min(minY, my);
            maxY = Math.max(maxY, my);
        }
        minX = Math.max(0, minX);
        maxX = Math.min(1, maxX);
        minY = Math.max(0, minY);
        maxY = Math.min(1, maxY);
        return new BoundingBox(MercatorProjection.toLatitude(maxY), MercatorProjection.toLongitude(minX),
                MercatorProjection.toLatitude(minY), MercatorProjection.toLongitude(maxX));
    }

    /** Mercator coordinates of a screen pixel, into out. */
    public void fromScreenPoint(double x, double y, Point out) {
        double dx = x - centerX();
        double dy = y - centerY();
        double rad = Math.toRadians(-mPos.bearing);
        double mx = dx * Math.cos(rad) - dy * Math.sin(rad);
        double my = dx * Math.sin(rad) + dy * Math.cos(rad);
        double s = Tile.SIZE * mPos.scale;
        out.x = mPos.x + mx / s;
        out.y = mPos.y + my / s;
    }

    public GeoPoint fromScreenPoint(float x, float y) {
        Point p = new Point();
        fromScreenPoint(x, y, p);
        return MercatorProjection.fromMercator(Math.max(0, Math.min(1, p.x)), Math.max(0, Math.min(1, p.y)));
    }

    /**
     * The point under a screen pixel on a plane raised by heightOffset. In the top-down view every
     * plane lies under the same pixel, so the offset does not move the result.
     */
    public GeoPoint fromScreenPoint3d(float x, float y, float heightOffset) {
        return fromScreenPoint(x, y);
    }

    /** Screen pixel of a point: relative to the map centre, or absolute in the view. */
    public void toScreenPoint(GeoPoint geoPoint, boolean relativeToCenter, Point out) {
        double s = Tile.SIZE * mPos.scale;
        double mx = (MercatorProjection.longitudeToX(geoPoint.lon) - mPos.x) * s;
        double my = (MercatorProjection.latitudeToY(geoPoint.lat) - mPos.y) * s;
        double rad = Math.toRadians(mPos.bearing);
        out.x = mx * Math.cos(rad) - my * Math.sin(rad);
        out.y = mx * Math.sin(rad) + my * Math.cos(rad);
        if (!relativeToCenter) {
            out.x += centerX();
            out.y += centerY();
        }
    }

    public void toScreenPoint(GeoPoint geoPoint, Point out) {
        toScreenPoint(geoPoint, true, out);
    }

    public Point toScreenPoint(GeoPoint geoPoint) {
        Point p = new Point();
        toScreenPoint(geoPoint, false, p);
        return p;
    }
}
