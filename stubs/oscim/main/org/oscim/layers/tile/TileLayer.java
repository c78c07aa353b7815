// Stand-in for the forked VTM library (org.oscim.layers.tile.TileLayer): a layer of tiles. On map
// position and update events it brings the tile set in line with the view and runs its loaders
// over the queued tiles.
package org.oscim.layers.tile;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public abstract class TileLayer extends Layer implements Map.UpdateListener {
    protected final TileManager mTileManager;
    protected TileLoader[] mTileLoader = new TileLoader[0];
    private int mNumLoaders = 4;

    public TileLayer(Map map, TileManager tileManager, TileRenderer renderer) {
        super(map);
        renderer.setTileManager(tileManager);
        mRenderer = renderer;
        mTileManager = tileManager;
    }

    protected abstract TileLoader createLoader();

    public TileRenderer tileRenderer() {
        return (TileRenderer) mRenderer;
    }

    public TileManager getManager() {
        return mTileManager;
    }

    public int getNumLoaders() {
        return mNumLoaders;
    }

    public void setNumLoaders(int numLoaders) {
        mNumLoaders = numLoaders;
    }

    protected void initLoader(int numLoaders) {
        for (TileLoader l : mTileLoader)
            l.dispose();
        mTileLoader = new TileLoader[numLoaders];
        for (int i = 0; i < numLoaders; i++)
            mTileLoader[i] = createLoader();
    }

    /** True when the layer's tiles come from memory rather than a file or server. */
    public boolean holdsInMemoryTiles() {
        return false;
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        if (e == Map.POSITION_EVENT || e == Map.UPDATE_EVENT || e == Map.CLEAR_EVENT) {
            if (!isEnabled()) return;
            mTileManager.update(mapPosition);
            runLoaders();
        }
    }

    protected void runLoaders() {
        for (TileLoader l : mTileLoader)
            l.go();
    }

    public void pauseLoaders(boolean wait) {
        for (TileLoader l : mTileLoader)
            l.pause();
    }

    /** Lets the loaders go on; the next frame loads what the view needs. */
    public void resumeLoaders() {
        for (TileLoader l : mTileLoader)
            l.resume();
        mMap.updateMap(true);
    }

    @Override
    public void onDetach() {
        for (TileLoader l : mTileLoader)
            l.dispose();
    }
}
