// Stand-in for the forked VTM library (org.oscim.tiling.ITileDataSource): answers tile queries.
package org.oscim.tiling;

import org.oscim.layers.tile.MapTile;

public interface ITileDataSource {
    void query(MapTile tile, ITileDataSink mapDataSink);

    void dispose();

    void cancel();
}
