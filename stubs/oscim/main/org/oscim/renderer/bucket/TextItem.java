// Stand-in for the forked VTM library (org.oscim.renderer.bucket.TextItem): one label to draw,
// with the fork's parent wrapper, fade state and screen box. Fade mode and alpha set here are
// written through to the parent wrapper, which keeps them from frame to frame.
package org.oscim.renderer.bucket;

import org.oscim.core.Point;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.renderer.other.VTMTextItemWrapper.FadeMode;
import org.oscim.theme.styles.TextStyle;
import org.oscim.utils.geom.OBB2D;

public class TextItem {
    public static final Pool pool = new Pool();

    /** Hands out items; the JVM's allocator does the pooling. */
    public static final class Pool {
        public TextItem get() {
            return new TextItem();
        }
    }

    public TextItem next;
    public double x, y;
    /** Direction of the label baseline (x1, y1) and its far end (x2, y2). */
    public double x1, y1, x2, y2;
    public String label;
    public TextStyle text;
    public float width;
    public short length;
    public Point screenPoint;
    public OBB2D bbox;

    private VTMTextItemWrapper parent;
    private boolean allowFading;
    private FadeMode fadeMode = FadeMode.VISIBLE;
    private float alpha = 1;

    public TextItem set(double x, double y, String label, TextStyle text) {
        this.x = x;
        this.y = y;
        this.label = label;
        this.text = text;
        this.width = text != null && text.paint != null && label != null ? text.paint.measureText(label) : 0;
        this.x1 = 1;
        this.y1 = 0;
        return this;
    }

    /** Copies the text and placement of another item. */
    public TextItem copy(TextItem o) {
        x = o.x;
        y = o.y;
        x1 = o.x1;
        y1 = o.y1;
        x2 = o.x2;
        y2 = o.y2;
        label = o.label;
        text = o.text;
        width = o.width;
        length = o.length;
        screenPoint = o.screenPoint;
        parent = o.parent;
        allowFading = o.allowFading;
        fadeMode = o.fadeMode;
        alpha = o.alpha;
        return this;
    }

    public VTMTextItemWrapper getParent() {
        return parent;
    }

    public void setParent(VTMTextItemWrapper parent) {
        this.parent = parent;
    }

    public boolean allowFading() {
        return allowFading;
    }

    public void setAllowFading(boolean allowFading) {
        this.allowFading = allowFading;
    }

    public FadeMode currentFadeMode() {
        return fadeMode;
    }

    public void setCurrentFadeMode(FadeMode mode) {
        this.fadeMode = mode;
        if (parent != null) parent.fadeMode = mode;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (parent != null) parent.alpha = alpha;
    }

    public void fadeOut() {
        setCurrentFadeMode(FadeMode.FADE_OUT);
    }

    public boolean hidden() {
        return fadeMode == FadeMode.HIDDEN;
    }

    public boolean fading() {
        return fadeMode == FadeMode.FADE_IN || fadeMode == FadeMode.FADE_OUT;
    }

    /** Sets the label's screen box: w by h, centred on its screen point (or x, y), along its baseline. */
    public void placeLabelFrom(float w, float h) {
        double cx = screenPoint != null ? screenPoint.x : x;
        double cy = screenPoint != null ? screenPoint.y : y;
        if (x1 == 0 && y1 == 0) x1 = 1;
        x2 = cx + x1 * w;
        y2 = cy + y1 * w;
        bbox = new OBB2D(cx, cy, x1, y1, w, h);
    }

    /** True when the two labels' boxes come closer than add pixels. */
    public boolean bboxOverlaps(TextItem other, float add) {
        if (bbox == null) placeLabelFrom(width, text != null ? text.fontHeight : 0);
        if (other.bbox == null) other.placeLabelFrom(other.width, other.text != null ? other.text.fontHeight : 0);
        return bbox.overlaps(other.bbox, add);
    }

    @Override
    public String toString() {
        return "TextItem[" + label + " " + x + "," + y + " " + fadeMode + "]";
    }
}
