/*
 * Tracks marker tiles for a clustered marker layer and throttles reclustering during rendering. A
 * newly visible map tile becomes a MarkerTile. Marker providers are asked for its markers only
 * when neither that tile, all four of its children, nor an ancestor is already listed. Removed
 * tiles are cleared and dropped from the shared markerTiles list. A floor-level change re-requests
 * every listed tile. A listener forces a map update when an animation ends or is cancelled, so
 * that updates skipped during animation still happen.
 */
package org.oscim.layers.markercluster;

import java.util.ArrayList;

import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.MapTile;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.utils.Parameters;
import org.oscim.utils.quadtree.TreeNode;

public class StandardClusteredMarkerRenderer<T extends ClusteredMarkerItem> extends ClusteredMarkerRenderer<T> implements IClusteredMarkerRenderer {

    /**
     * Time of the last recluster in milliseconds, used to allow at most one recluster every 100
     * ms.
     */
    private long lastClusterTime = 0;

    /**
     * Tiles whose markers have been requested. Lookups use contains and indexOf, which rely on the
     * elements' equals.
     */
    private final ArrayList<MarkerTile<T>> markerTiles;

    public StandardClusteredMarkerRenderer(final ClusteredMarkerLayer<T> markerLayer,
                                           MarkerSymbol defaultMarker, ClusterStyle clusterStyle) {
        super(markerLayer, defaultMarker, clusterStyle);
        int tileSize = Tile.calculateTileSize();
        // Sized to the number of tiles needed to cover the screen. For example, a 1080x1920 map
        // with 256-pixel tiles gives (4+1)*(7+1) = 40.
        int numInitialEntries = (markerLayer.map().getWidth() / tileSize + 1) * (markerLayer.map().getHeight() / tileSize + 1);
        markerTiles = new ArrayList<MarkerTile<T>>(numInitialEntries);

        //Make sure to reload Markers when they could reappear
        markerLayer.map().events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition mapPosition) {
              StandardClusteredMarkerRenderer.onMapUpdate(markerLayer, e, mapPosition);
            }
        });
    }

    /**
     * True only if all four quadtree children exist and each one is matched by contains against
     * the list.
     */
    private boolean hasAllChildren(MarkerTile<T> markerTile) {
        TreeNode node = markerTile.node;
        return node.child00 != null && node.child01 != null && node.child10 != null && node.child11 != null &&
            markerTiles.contains(node.child00) && markerTiles.contains(markerTile.node.child01) && markerTiles.contains(markerTile.node.child10) && markerTiles.contains(markerTile.node.child11);
    }

    /** Returns true if the specified MarkerTile, all its children or one of its parents is already in markerTiles.
     * In the latter case the nearest such parent is kept in markerTiles only once. */
    private boolean addTileOrParent(MarkerTile<T> markerTile) {

        // A tile already listed, or fully covered by its listed children, needs no new request.
        if(markerTiles.contains(markerTile) || hasAllChildren(markerTile)) return true;
        MarkerTile<T> target = markerTile;
        // Walks up the parents until it reaches one that is listed. It ends with null if no
        // ancestor is listed.
        while(target != null) {
            if(!markerTiles.contains(target)) {
                target = (MarkerTile<T>) target.getParent(markerTiles);
            } else {
                break;
            }
        }

        if (target != null && !markerTiles.contains(target)) {
            markerTiles.add(target);
        }

        // True when a listed ancestor was found, so the caller skips asking the providers.
        return target != null;
    }

    private static void onMapUpdate(ClusteredMarkerLayer markerLayer, Event e, MapPosition mapPosition) {
      // Only the end or cancellation of an animation triggers the forced update. This pairs with
      // update skipping its work while the animator is active.
      if (e == Map.ANIM_END || e == Map.ANIM_CANCELED) {
        markerLayer.map().updateMap(true);
      }
    }

    @Override
    public ArrayList<MarkerTile<T>> getCurrentMarkerTiles() {
        return markerTiles;
    }

    @Override
    public void onFloorlevelChanged() {
        // Forces the next update to treat the state as changed, even if the viewport did not move.
        mUpdate = true;

        // The list is emptied first and the tiles are re-requested from a copy, so the providers
        // are asked again and the copy is never modified during this loop.
        ArrayList<MarkerTile<T>> previousTiles = new ArrayList<MarkerTile<T>>(markerTiles);
        markerTiles.clear();

        for (MarkerTile<T> currentMarkerTile : previousTiles) {
            currentMarkerTile.clear();
            this.requestMarkersForTile(currentMarkerTile);
        }
    }

    @Override
    public void onTileAdded(MapTile mapTile) {
        // Wraps the map tile's quadtree node and coordinates, then sends it through the same
        // dedupe path as other requests.
        MarkerTile<T> markerTile = new MarkerTile<T>(mMarkerLayer, mapTile.node, mapTile.tileX, mapTile.tileY, mapTile.zoomLevel);
        requestMarkersForTile(markerTile);
    }

    @Override
    public void onTileRemoved(MapTile mapTile) {
        // Finds the tile through indexOf, which compares list entries against the MapTile by
        // equals. Unknown tiles are ignored.
        int index = markerTiles.indexOf(mapTile);
        if (index < 0) return;
        MarkerTile<T> oldTile = markerTiles.get(index);
        oldTile.clear();
        markerTiles.remove(oldTile);
    }

    @Override
    public void requestMarkersForTile(MarkerTile markerTile) {
        // Providers are queried only for tiles that are not already covered. Each call adds at
        // most one tile to the list.
        if(!addTileOrParent(markerTile)) {
            markerTiles.add(markerTile);
            for (ITiledMarkerProvider<T> parser : mMarkerLayer.getMarkerProviders()) {
                parser.getMarkersForTile(markerTile);
            }
        }
    }

    @Override
    public void update(GLViewport v) {

        // Skips the frame while the map animates, but only when the ONLY_UPDATED_WHEN_IDLE
        // parameter is set.
        if(mMarkerLayer.map().animator().isActive() && Parameters.ONLY_UPDATED_WHEN_IDLE) return;

        // Refreshes mBox and mExtents to the current viewport before any reclustering uses them.
        mMarkerLayer.map().viewport().getMapExtents(mBox, mExtents);

        // Map width in pixels at the current scale. For example, if Tile.SIZE were 256 at scale 4,
        // this would give 1024.
        final double mapSize = Tile.SIZE * v.pos.scale;

        // The mUpdate flag is not reset here, so changes are detected on the viewport or that
        // flag.
        boolean changed = v.changed() || mUpdate;
        if (changed && mItems.length > 0) {

            if (mClusteringEnabled) {

                try {
                    long millis = DateTimeAdapter.instance.getCurrentMillis();

                    // For example, a last cluster time of 1000 and a current time of 1080 give 80,
                    // so no recluster happens. A current time of 1101 gives 101, which reclusters.
                    long diff = millis - lastClusterTime;

                    //Recluster at most once every 100ms
                    if (diff > 100) {
                        lastClusterTime = millis;
                        repopulateCluster(v);
                    }

                } catch (IndexOutOfBoundsException e) {
                    BucketRenderer.log.error("Exception: ", e);
                }

                // Runs on every changed frame, including frames where the 100 ms throttle skipped
                // reclustering.
                updateAfterReclustering(v, mapSize);
            }
            setReady(true);
            return;
        }
        // When nothing changed or there are no items, only the positions are updated, and ready is
        // not set here.
        updateAfterReclustering(v, mapSize);
    }
}
