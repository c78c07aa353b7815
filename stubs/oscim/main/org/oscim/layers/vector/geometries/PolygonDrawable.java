// Stand-in for the forked VTM library (org.oscim.layers.vector.geometries.PolygonDrawable,
// vtm-jts): a polygon from an outline and optional hole, closed automatically.
package org.oscim.layers.vector.geometries;

import java.util.List;

import org.locationtech.jts.geom.LinearRing;
import org.oscim.core.GeoPoint;

public class PolygonDrawable extends JtsDrawable {

    public PolygonDrawable(List<GeoPoint> points) {
        this(points, null);
    }

    public PolygonDrawable(List<GeoPoint> points, List<GeoPoint> holePoints) {
        super(null);
        LinearRing shell = geomFactory.createLinearRing(ring(points));
        LinearRing[] holes = holePoints == null || holePoints.isEmpty() ? null
                : new LinearRing[]{geomFactory.createLinearRing(ring(holePoints))};
        this.geometry = geomFactory.createPolygon(shell, holes);
    }
}
