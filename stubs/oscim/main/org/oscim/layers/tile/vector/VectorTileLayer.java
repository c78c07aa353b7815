// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.VectorTileLayer): a tile layer
// fed by a tile source, with a render theme.
package org.oscim.layers.tile.vector;

import org.oscim.layers.tile.TileLayer;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.TileManager;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.TileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorTileLayer extends TileLayer {
    static final Logger log = LoggerFactory.getLogger(VectorTileLayer.class);

    protected TileSource mTileSource;
    protected IRenderTheme mTheme;

    public VectorTileLayer(Map map, TileSource tileSource) {
        this(map, new TileManager(map, 100), new VectorTileRenderer());
        initLoader(getNumLoaders());
        setTileSource(tileSource);
    }

    public VectorTileLayer(Map map, int cacheLimit) {
        this(map, new TileManager(map, cacheLimit), new VectorTileRenderer());
        initLoader(getNumLoaders());
    }

    public VectorTileLayer(Map map, TileManager tileManager, VectorTileRenderer renderer) {
        super(map, tileManager, renderer);
    }

    @Override
    protected TileLoader createLoader() {
        return new VectorTileLoader(this);
    }

    /** Closes the current source and opens the new one; false (and no source) when it fails to open. */
    public boolean setTileSource(TileSource tileSource) {
        pauseLoaders(true);
        mTileManager.clearJobs();
        if (mTileSource != null) {
            mTileSource.close();
            mTileSource = null;
        }
        TileSource.OpenResult msg = tileSource.open();
        if (msg != TileSource.OpenResult.SUCCESS) {
            log.debug(msg.getErrorMessage());
            return false;
        }
        mTileSource = tileSource;
        mTileManager.setZoomLevel(tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax());
        for (TileLoader l : mTileLoader)
            ((VectorTileLoader) l).setDataSource(tileSource.getDataSource());
        mMap.clearMap();
        resumeLoaders();
        return true;
    }

    public TileSource getTileSource() {
        return mTileSource;
    }

    public void setRenderTheme(IRenderTheme theme) {
        mTheme = theme;
        mMap.clearMap();
    }

    public IRenderTheme getTheme() {
        return mTheme;
    }

    /** A source that serves its own tiles (not a file or a server) keeps them in memory. */
    @Override
    public boolean holdsInMemoryTiles() {
        return getTileSource() instanceof ITileDataSource;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mTileSource != null) mTileSource.close();
    }
}
