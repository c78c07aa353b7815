// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.labeling.LabelTileData): the
// labels a loader attached to a tile.
package org.oscim.layers.tile.vector.labeling;

import java.util.LinkedList;

import org.oscim.layers.tile.MapTile;
import org.oscim.renderer.bucket.TextItem;

public class LabelTileData extends MapTile.TileData {
    public final LinkedList<TextItem> labels = new LinkedList<>();

    @Override
    protected void dispose() {
        labels.clear();
    }
}
