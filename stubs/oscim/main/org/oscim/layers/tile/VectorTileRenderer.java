// Stand-in for the forked VTM library (org.oscim.layers.tile.VectorTileRenderer): the vector tile
// renderer, with the fork's MapUpdateListener type.
package org.oscim.layers.tile;

import org.oscim.renderer.GLViewport;

public class VectorTileRenderer extends TileRenderer {

    /** Fork: told the viewport at every frame of the renderer. */
    public interface MapUpdateListener {
        void update(GLViewport v);
    }
}
