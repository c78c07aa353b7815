// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.labeling.LabelLayer): the
// labels of a tile layer, gathered from the label data of its loaded tiles (LABEL_DATA is public
// in the fork). Draws nothing.
package org.oscim.layers.tile.vector.labeling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileManager;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.bucket.TextItem;

public class LabelLayer extends Layer implements Map.UpdateListener, TileManager.Listener {
    public static final String LABEL_DATA = LabelLayer.class.getName();

    private final VectorTileLayer mTileLayer;
    private final LinkedHashMap<MapTile, LabelTileData> mLabels = new LinkedHashMap<>();
    private boolean mZoomLimited = true;

    public LabelLayer(Map map, VectorTileLayer tileLayer) {
        super(map);
        mTileLayer = tileLayer;
        tileLayer.getManager().events.bind(this);
        mRenderer = new BucketRenderer();
    }

    public void addZoomLimit() {
        mZoomLimited = true;
    }

    public void removeZoomLimit() {
        mZoomLimited = false;
    }

    public boolean isZoomLimited() {
        return mZoomLimited;
    }

    public synchronized void clearLabels() {
        mLabels.clear();
    }

    /** Labels of the loaded tiles. */
    public synchronized List<TextItem> getLabels() {
        List<TextItem> out = new ArrayList<>();
        for (LabelTileData d : mLabels.values())
            out.addAll(d.labels);
        return out;
    }

    /**
     * VTM's LabelLayer hands position events to a placement worker that lays out labels; this stub
     * runs no placement and acts only on the clear event.
     */
    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        if (e == Map.CLEAR_EVENT) clearLabels();
    }

    @Override
    public synchronized void onTileManagerEvent(Event e, MapTile tile) {
        if (e == TileManager.TILE_LOADED) {
            MapTile.TileData d = tile.getData(LABEL_DATA);
            if (d instanceof LabelTileData) mLabels.put(tile, (LabelTileData) d);
        } else if (e == TileManager.TILE_REMOVED) {
            mLabels.remove(tile);
        }
    }

    @Override
    public void onDetach() {
        mTileLayer.getManager().events.unbind(this);
        clearLabels();
    }
}
