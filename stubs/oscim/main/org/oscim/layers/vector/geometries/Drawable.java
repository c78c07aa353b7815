// Stand-in for the forked VTM library (org.oscim.layers.vector.geometries.Drawable, vtm-jts): a
// JTS geometry to draw.
package org.oscim.layers.vector.geometries;

import org.locationtech.jts.geom.Geometry;

public interface Drawable {
    Geometry getGeometry();
}
