// Stand-in for the forked VTM library (org.oscim.layers.tile.TileRenderer): draws a tile layer's
// loaded tiles; nothing is drawn here.
package org.oscim.layers.tile;

import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;

public class TileRenderer extends LayerRenderer {
    protected TileManager mTileManager;
    private int mOverdrawColor;

    void setTileManager(TileManager tileManager) {
        mTileManager = tileManager;
    }

    public void setOverdrawColor(int color) {
        mOverdrawColor = color;
    }

    public int getOverdrawColor() {
        return mOverdrawColor;
    }

    @Override
    public void update(GLViewport v) {
        setReady(true);
    }

    @Override
    public void render(GLViewport v) {
    }
}
