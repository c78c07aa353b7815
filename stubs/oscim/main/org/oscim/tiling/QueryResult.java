// Stand-in for the forked VTM library (org.oscim.tiling.QueryResult): how a tile query ended.
package org.oscim.tiling;

public enum QueryResult {
    SUCCESS,
    FAILED,
    TILE_NOT_FOUND,
    DELAYED
}
