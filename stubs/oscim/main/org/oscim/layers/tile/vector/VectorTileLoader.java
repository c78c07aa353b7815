// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.VectorTileLoader): asks the
// layer's data source for a tile and keeps the elements it hands out in the tile's buckets. The
// stand-in's map-file and remote sources hand out no elements (see their files).
package org.oscim.layers.tile.vector;

import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;

public class VectorTileLoader extends TileLoader {
    protected final VectorTileLayer mTileLayer;
    protected ITileDataSource mTileDataSource;
    protected RenderBuckets mBuckets;

    public VectorTileLoader(VectorTileLayer tileLayer) {
        super(tileLayer.getManager());
        mTileLayer = tileLayer;
    }

    public void setDataSource(ITileDataSource dataSource) {
        dispose();
        mTileDataSource = dataSource;
    }

    @Override
    public void dispose() {
        if (mTileDataSource != null) mTileDataSource.dispose();
    }

    @Override
    public void cancel() {
        if (mTileDataSource != null) mTileDataSource.cancel();
    }

    @Override
    protected boolean loadTile(MapTile tile) {
        if (mTileDataSource == null) return false;
        mBuckets = new RenderBuckets();
        tile.data = mBuckets;
        mTileDataSource.query(tile, this);
        return true;
    }

    @Override
    public void process(MapElement element, MapElement pixel) {
        if (mBuckets != null && element.isPoly())
            mBuckets.getPolygonBucket(element.layer).addPolygon(element);
        else if (mBuckets != null && element.isLine())
            mBuckets.getLineBucket(element.layer).addLine(element);
    }

    @Override
    public void completed(QueryResult result) {
        if (mBuckets != null) mBuckets.prepare();
        mBuckets = null;
        super.completed(result);
    }
}
