// Stand-in for the forked VTM library (org.oscim.drawables.LocalDrawable, fork-only): a room
// polygon held in memory, with its id, the zoom levels it shows at and an optional label.
package org.oscim.drawables;

import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.renderer.other.VTMTextItemWrapper;

public class LocalDrawable extends PolygonDrawable {
    private final String id;
    private final int minZoom;
    private final int maxZoom;
    private VTMTextItemWrapper textItemWrapper;

    public LocalDrawable(List<GeoPoint> points, String id, int minZoom, int maxZoom, VTMTextItemWrapper textItemWrapper) {
        this(points, null, id, minZoom, maxZoom, textItemWrapper);
    }

    public LocalDrawable(List<GeoPoint> points, List<GeoPoint> holes, String id, int minZoom, int maxZoom,
                         VTMTextItemWrapper textItemWrapper) {
        super(points, holes);
        this.id = id;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.textItemWrapper = textItemWrapper;
    }

    public String getId() {
        return id;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public VTMTextItemWrapper getTextItemWrapper() {
        return textItemWrapper;
    }

    public void setTextItemWrapper(VTMTextItemWrapper textItemWrapper) {
        this.textItemWrapper = textItemWrapper;
    }
}
