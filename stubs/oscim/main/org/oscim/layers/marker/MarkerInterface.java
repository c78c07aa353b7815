// Stand-in for the forked VTM library (org.oscim.layers.marker.MarkerInterface): a marker's
// position and symbol.
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

public interface MarkerInterface {
    MarkerSymbol getMarker();

    GeoPoint getPoint();
}
