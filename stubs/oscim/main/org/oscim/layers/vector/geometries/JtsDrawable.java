// Stand-in for the forked VTM library (org.oscim.layers.vector.geometries.JtsDrawable, vtm-jts): a
// drawable holding a JTS geometry (x is longitude, y latitude).
package org.oscim.layers.vector.geometries;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.core.GeoPoint;

public class JtsDrawable implements Drawable {
    protected static final GeometryFactory geomFactory = new GeometryFactory();
    protected Geometry geometry;

    public JtsDrawable(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /** The points as a closed ring of coordinates. */
    protected static Coordinate[] ring(List<GeoPoint> points) {
        int n = points.size();
        boolean closed = n > 0 && points.get(0).equals(points.get(n - 1));
        Coordinate[] c = new Coordinate[closed ? n : n + 1];
        for (int i = 0; i < n; i++)
            c[i] = new Coordinate(points.get(i).lon, points.get(i).lat);
        if (!closed && n > 0) c[n] = c[0];
        return c;
    }
}
