// Stand-in for the forked VTM library (org.oscim.layers.tile.TileLoader): loads queued tiles. No
// loader threads here: the tile layer runs the queue on the map's thread when the map updates.
package org.oscim.layers.tile;

import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

public abstract class TileLoader implements ITileDataSink {
    protected final TileManager mTileManager;
    protected MapTile mTile;
    private boolean mPausing;
    private boolean mCanceled;

    public TileLoader(TileManager tileManager) {
        mTileManager = tileManager;
    }

    /** Starts loading the tile; the data source reports the end through completed(). */
    protected abstract boolean loadTile(MapTile tile);

    public void cancel() {
    }

    public void dispose() {
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void pause() {
        mPausing = true;
    }

    public void resume() {
        mPausing = false;
    }

    public boolean isPausing() {
        return mPausing;
    }

    /** Loads queued tiles until the queue is empty or the loader is paused. */
    public void go() {
        MapTile tile;
        while (!mPausing && (tile = mTileManager.getTileJob()) != null) {
            mTile = tile;
            mCanceled = false;
            boolean started;
            try {
                started = loadTile(tile);
            } catch (RuntimeException e) {
                started = false;
            }
            if (!started && mTile != null) completed(QueryResult.FAILED);
        }
    }

    @Override
    public void completed(QueryResult result) {
        MapTile tile = mTile;
        mTile = null;
        if (tile != null)
            mTileManager.jobCompleted(tile, result == QueryResult.SUCCESS);
    }
}
