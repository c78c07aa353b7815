/*
 * A building layer that reshapes map elements with the JTS library before extrusion.
 * preprocessMapElement decides from the extrusion style and point count whether an element needs
 * work. If so, bufferElement reads each ring of the element, builds a JTS geometry, and writes the
 * result into a fresh MapElement. The outline style turns each ring into a band made of an outward
 * buffer with an inward buffer as its hole. A thickness without outline buffers lines, using their
 * convex hull, and buffers polygons. Outline with no thickness copies polygon rings unchanged. An
 * empty result falls back to the original element, and any exception yields null.
 */
package org.oscim.layers.tile.building;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.oscim.core.MapElement;
import org.oscim.core.Point;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.ExtrusionStyle;

public class JtsBuildingLayer extends BuildingLayer {


    public JtsBuildingLayer(Map map, VectorTileLayer tileLayer) {
        super(map, tileLayer);
    }

    public JtsBuildingLayer(Map map,
                            VectorTileLayer tileLayer,
                            boolean buildings,
                            boolean collectMeshes) {
        super(map, tileLayer, buildings, collectMeshes);
    }

    public JtsBuildingLayer(Map map,
                            VectorTileLayer tileLayer,
                            int renderPass,
                            int zoomLevel,
                            boolean buildings,
                            boolean collectMeshes) {
        super(map, tileLayer, renderPass, zoomLevel, buildings, collectMeshes);
    }

    public JtsBuildingLayer(Map map,
                            VectorTileLayer tileLayer,
                            int renderPass,
                            int zoomLevel,
                            int bufferSize,
                            boolean buildings,
                            boolean collectMeshes) {
        super(map, tileLayer, renderPass, zoomLevel, bufferSize, buildings, collectMeshes);
    }

    /**
     * element.index holds two entries per point for each ring, and a value of zero or less ends
     * the loop. For example, an index of [8, 6, 0] gives a ring of 4 points (positions 0–3), then
     * a ring of 3 points (positions 4–6), then stops. Exceptions are left to preprocessMapElement.
     */
    private void bufferElement(MapElement element, ExtrusionStyle extrusionStyle, GeometryFactory gf, BufferParameters bf, MapElement currentElements) {
        int[] mParts = element.index;
        Point point;
        int n = mParts[0] / 2;
        element.getNumStructures();
        int i = 0;
        int pointPos = 0;
        // Counts the rings written so far. Ring 0 starts a polygon, and later rings become holes.
        int outer = 0;
        while (n > 0) {
            int numPoints = mParts[i] / 2;
            // The extra slot closes the ring, which JTS requires for polygons.
            Coordinate[] coordinates = new Coordinate[numPoints + 1];
            int j = 0;
            for (int pointIndex = pointPos; pointIndex < pointPos + numPoints; pointIndex++, j++) {
                point = element.getPoint(pointPos + j);
                coordinates[j] = new Coordinate(point.x, point.y);
            }
            // close the ring with its first point
            coordinates[j] = new Coordinate(element.getPoint(pointPos).x, element.getPoint(pointPos).y);
            // Moves to the first point of the next ring.
            pointPos += mParts[i] / 2;
            i++;

            // Builds a band: an outward buffer of thickness/10 with an inward buffer of
            // thickness*1.5 as its hole. For example, a thickness of 2 gives +0.2 and -3.
            if (extrusionStyle.outlineTickness > 0 && extrusionStyle.outline) { // outer buffer with inner buffer as hole
                BufferOp mPolygonBufferIn = new BufferOp(gf.createPolygon(coordinates), bf);
                BufferOp mPolygonBufferOut = new BufferOp(gf.createPolygon(coordinates), bf);
                Coordinate[] externalCoords = mPolygonBufferIn.getResultGeometry(extrusionStyle.outlineTickness/10d).getCoordinates();
                Coordinate[] internalCoords = mPolygonBufferOut.getResultGeometry(-extrusionStyle.outlineTickness*1.5d).getCoordinates();
                if (outer > 0) {
                    // Without outlineHoles, the remaining rings are dropped. Layer, tags and label
                    // position are still copied after the loop.
                    if(!extrusionStyle.outlineHoles) {
                        break; // no hole
                    }
                    currentElements.startHole();
                }
                else {
                    currentElements.startPolygon();
                }
                // Iterates backwards and stops before index 0. Because a JTS ring repeats its
                // first point at the end, each vertex is emitted once, in reverse order.
                for (int k = externalCoords.length - 1; k > 0; k--) { // TODO revert order if cilockwise ?
                    Coordinate c = externalCoords[k];
                    currentElements.addPoint(c.x, c.y);
                }
                // The inward buffer becomes the hole of the band. If it collapses to an empty
                // geometry, the hole gets no points.
                currentElements.startHole();
                for (int k = internalCoords.length - 1; k > 0; k--) { // TODO revert order if cilockwise ?
                    Coordinate c = internalCoords[k];
                    currentElements.addPoint(c.x, c.y);
                }
            }
            else if (!extrusionStyle.outline && extrusionStyle.outlineTickness > 0) {
                Geometry convexHullOrPoly;
                // The closing point added above does not change the convex hull of a line. The
                // hull is then buffered by the full thickness.
                if (!element.isPoly()) { // LINESTRING
                    convexHullOrPoly = gf.createLineString(coordinates).convexHull();
                }
                else { // POLYGON
                    convexHullOrPoly = gf.createPolygon(coordinates);
                }
                BufferOp mPolygonBufferOp = new BufferOp(convexHullOrPoly, bf);
                Geometry jtsGeom = mPolygonBufferOp.getResultGeometry(extrusionStyle.outlineTickness);
                // Later rings of a polygon are its inner rings and stay holes.
                if (outer > 0 && element.isPoly()) {
                    currentElements.startHole();
                } else {
                    currentElements.startPolygon();
                }
                Coordinate[] jtsCoord = jtsGeom.getCoordinates();
                for (int k = jtsCoord.length - 1; k > 0; k--) { // TODO revert order if cilockwise ?
                    Coordinate c = jtsCoord[k];
                    currentElements.addPoint(c.x, c.y);
                }
            }
            else if (element.isPoly()) {
                Polygon poly = gf.createPolygon(coordinates);
                if (outer > 0) {
                    currentElements.startHole();
                } else {
                    currentElements.startPolygon();
                }
                Coordinate[] jtsCoord = poly.getCoordinates();
                for (int k = jtsCoord.length - 1; k > 0; k--) { // TODO revert order if cilockwise ?
                    Coordinate c = jtsCoord[k];
                    currentElements.addPoint(c.x, c.y);
                }
            }
            else {
                // A line with nothing to buffer gives an empty result. preprocessMapElement then
                // returns the original element.
                currentElements.clear();
                return;
            }
            // Reads the count of the next ring. A zero there ends the loop.
            n = mParts[i];
            outer++;
        }
        // Copies the layer, tags and label position so the new element renders and labels like the
        // source element.
        currentElements.setLayer(element.layer);
        currentElements.tags.set(element.tags);
        currentElements.labelPosition = element.labelPosition;
    }

    @Override
    public MapElement preprocessMapElement(MapElement element, ExtrusionStyle extrusionStyle) {

        try {
            MapElement currentElements = element;
            // Outline needs at least 3 points, and a thickness-only buffer needs at least 2. For
            // example, a 2-point element with outline set is returned unchanged.
            if ((extrusionStyle.outline && element.getNumPoints() > 2) || (!extrusionStyle.outline && extrusionStyle.outlineTickness > 0 && element.getNumPoints() > 1)) { //TODO: 3 or 2 verify if needed (should be)
                // Arguments, in order: quadrant segments 0, square end caps, bevel joins, mitre
                // limit 2.
                BufferParameters bf = new BufferParameters(0, BufferParameters.CAP_SQUARE, BufferParameters.JOIN_BEVEL, 2);
                // The factory uses a floating precision model, SRID 4326, and packed double
                // coordinate sequences.
                GeometryFactory gf = new GeometryFactory(new PrecisionModel(), 4326, PackedCoordinateSequenceFactory.DOUBLE_FACTORY); //TODO verify correct FACTORY Type ?
                currentElements = new MapElement();

                bufferElement(element, extrusionStyle, gf, bf, currentElements);
                // Keeps the original element when buffering produced nothing, for example for a
                // line that needs no buffering.
                if (currentElements.empty()) {
                    currentElements = element;
                }
            }
            return currentElements;
        } catch (Exception e) {
            return null;
        }
    }
}
