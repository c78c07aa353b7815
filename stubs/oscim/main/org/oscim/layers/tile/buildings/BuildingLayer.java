// Stand-in for the forked VTM library (org.oscim.layers.tile.buildings.BuildingLayer): building
// extrusions of a vector tile layer, with the fork's seven-argument constructor and the
// preprocessMapElement hook (IBuildingLayer) that subclasses override. The stand-in's tile
// sources hand out no building elements, so nothing reaches the hook here.
package org.oscim.layers.tile.buildings;

import org.oscim.core.MapElement;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.ExtrusionRenderer;
import org.oscim.theme.styles.ExtrusionStyle;

public class BuildingLayer extends Layer implements IBuildingLayer {
    public static final int MIN_ZOOM = 17;

    protected final VectorTileLayer mTileLayer;
    protected final int mZoomMin;
    protected final int mZoomMax;
    protected final int mZoomLimit;
    protected final boolean mMesh;
    protected final boolean mShadow;

    public BuildingLayer(Map map, VectorTileLayer tileLayer) {
        this(map, tileLayer, false, false);
    }

    public BuildingLayer(Map map, VectorTileLayer tileLayer, boolean mesh, boolean shadow) {
        this(map, tileLayer, MIN_ZOOM, map.viewport().getMaxZoomLevel(), mesh, shadow);
    }

    public BuildingLayer(Map map, VectorTileLayer tileLayer, int zoomMin, int zoomMax, boolean mesh, boolean shadow) {
        this(map, tileLayer, zoomMin, zoomMax, zoomMax, mesh, shadow);
    }

    public BuildingLayer(Map map, VectorTileLayer tileLayer, int zoomMin, int zoomMax, int zoomLimit,
                         boolean mesh, boolean shadow) {
        super(map);
        mTileLayer = tileLayer;
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
        mZoomLimit = zoomLimit;
        mMesh = mesh;
        mShadow = shadow;
        mRenderer = new ExtrusionRenderer();
    }

    public ExtrusionRenderer getExtrusionRenderer() {
        return (ExtrusionRenderer) mRenderer;
    }

    /** The element as it is to be extruded; subclasses may replace it (or return null to skip it). */
    @Override
    public MapElement preprocessMapElement(MapElement element, ExtrusionStyle extrusionStyle) {
        return element;
    }
}
