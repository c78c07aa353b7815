// Stand-in for the forked VTM library (org.oscim.layers.PathLayer): a line through geo points in
// one line style. Points added are taken into the drawn line by updatePoints (public in the
// fork).
package org.oscim.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;
import org.oscim.theme.styles.LineStyle;

public class PathLayer extends Layer {
    protected final List<GeoPoint> mPoints = new ArrayList<>();
    private List<GeoPoint> mDrawnPoints = Collections.emptyList();
    protected LineStyle mLineStyle;

    public PathLayer(Map map, LineStyle style) {
        super(map);
        mLineStyle = style;
        mRenderer = new BucketRenderer();
    }

    public PathLayer(Map map, int lineColor, float lineWidth) {
        this(map, LineStyle.builder().color(lineColor).strokeWidth(lineWidth).build());
    }

    public void setStyle(LineStyle style) {
        mLineStyle = style;
    }

    public LineStyle getStyle() {
        return mLineStyle;
    }

    public synchronized void addPoint(GeoPoint pt) {
        mPoints.add(pt);
    }

    public synchronized void addPoints(Collection<? extends GeoPoint> pts) {
        mPoints.addAll(pts);
    }

    public synchronized void setPoints(Collection<? extends GeoPoint> pts) {
        mPoints.clear();
        mPoints.addAll(pts);
        updatePoints();
    }

    public synchronized void clearPath() {
        mPoints.clear();
        updatePoints();
    }

    public synchronized List<GeoPoint> getPoints() {
        return new ArrayList<>(mPoints);
    }

    /** The points of the line as last updated. */
    public synchronized List<GeoPoint> getDrawnPoints() {
        return mDrawnPoints;
    }

    public synchronized BoundingBox getBoundingBox() {
        return mDrawnPoints.isEmpty() ? null : new BoundingBox(mDrawnPoints);
    }

    /**
     * This stub only copies the points and asks the map to render; VTM's PathLayer hands them to a
     * worker that builds the line geometry, and this stub's BucketRenderer is given none.
     */
    public void updatePoints() {
        synchronized (this) {
            mDrawnPoints = Collections.unmodifiableList(new ArrayList<>(mPoints));
        }
        mMap.render();
    }
}
