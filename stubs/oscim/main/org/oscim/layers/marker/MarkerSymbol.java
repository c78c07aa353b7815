// Stand-in for the forked VTM library (org.oscim.layers.marker.MarkerSymbol): a marker bitmap and
// its hotspot, with the fork's rotation, unscaled flag and size in pixels.
package org.oscim.layers.marker;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.PointF;

public class MarkerSymbol {

    public enum HotspotPlace {
        NONE, CENTER, BOTTOM_CENTER, TOP_CENTER, RIGHT_CENTER, LEFT_CENTER,
        UPPER_RIGHT_CORNER, LOWER_RIGHT_CORNER, UPPER_LEFT_CORNER, LOWER_LEFT_CORNER
    }

    final Bitmap[] mBitmap;
    /** Hotspot as a fraction of the bitmap, 0.5/0.5 being its centre. */
    final PointF mOffset;
    final boolean mBillboard;
    private float rotation;
    private boolean unscaled;

    public MarkerSymbol(Bitmap bitmap, float relX, float relY) {
        this(bitmap, relX, relY, true);
    }

    public MarkerSymbol(Bitmap bitmap, float relX, float relY, boolean billboard) {
        mBitmap = new Bitmap[]{bitmap};
        mOffset = new PointF(relX, relY);
        mBillboard = billboard;
    }

    public MarkerSymbol(Bitmap bitmap, HotspotPlace hotspot) {
        this(bitmap, hotspot, true);
    }

    public MarkerSymbol(Bitmap bitmap, HotspotPlace hotspot, boolean billboard) {
        mBitmap = new Bitmap[]{bitmap};
        mBillboard = billboard;
        switch (hotspot) {
            case BOTTOM_CENTER:
                mOffset = new PointF(0.5f, 1);
                break;
            case TOP_CENTER:
                mOffset = new PointF(0.5f, 0);
                break;
            case RIGHT_CENTER:
                mOffset = new PointF(1, 0.5f);
                break;
            case LEFT_CENTER:
                mOffset = new PointF(0, 0.5f);
                break;
            case UPPER_RIGHT_CORNER:
                mOffset = new PointF(1, 0);
                break;
            case LOWER_RIGHT_CORNER:
                mOffset = new PointF(1, 1);
                break;
            case UPPER_LEFT_CORNER:
                mOffset = new PointF(0, 0);
                break;
            case LOWER_LEFT_CORNER:
                mOffset = new PointF(0, 1);
                break;
            default:
                mOffset = new PointF(0.5f, 0.5f);
        }
    }

    public boolean isBillboard() {
        return mBillboard;
    }

    public PointF getHotspot() {
        return mOffset;
    }

    public Bitmap getBitmap() {
        return mBitmap[0];
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isUnscaled() {
        return unscaled;
    }

    public void setUnscaled(boolean unscaled) {
        this.unscaled = unscaled;
    }

    /** The larger side of the bitmap in pixels. */
    public int getMaxSizeInPx() {
        Bitmap b = getBitmap();
        return b == null ? 0 : Math.max(b.getWidth(), b.getHeight());
    }

    /** True when a screen point (relative to the marker's position) falls on the bitmap. */
    public boolean isInside(float dx, float dy) {
        Bitmap b = getBitmap();
        float w = b.getWidth(), h = b.getHeight();
        // Here the hotspot's y share counts down from the bitmap's top. For a BOTTOM_CENTER symbol
        // of height 40, the share is 1, so oy = -40 and hits fall where dy is -40 to 0. VTM's
        // class measures that share from the bottom, using oy = -h * (1 - mOffset.y).
        float ox = -mOffset.x * w, oy = -mOffset.y * h;
        return dx >= ox && dy >= oy && dx <= ox + w && dy <= oy + h;
    }
}
