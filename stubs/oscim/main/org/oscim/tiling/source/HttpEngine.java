// Stand-in for the forked VTM library (org.oscim.tiling.source.HttpEngine): how a remote tile
// source would fetch tiles.
package org.oscim.tiling.source;

public interface HttpEngine {

    interface Factory {
        HttpEngine create();
    }
}
