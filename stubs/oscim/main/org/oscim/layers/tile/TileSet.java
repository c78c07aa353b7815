// Stand-in for the forked VTM library (org.oscim.layers.tile.TileSet): a snapshot of tiles.
package org.oscim.layers.tile;

public final class TileSet {
    public int cnt;
    public MapTile[] tiles = new MapTile[0];

    public void releaseTiles() {
        tiles = new MapTile[0];
        cnt = 0;
    }
}
