// Stand-in for the forked VTM library (org.oscim.tiling.ITileCache): a store of fetched tiles.
package org.oscim.tiling;

public interface ITileCache {
    void setCacheSize(long size);
}
