/*
 * Receives notice when a map tile is added or removed.
 */
package org.oscim.layers.markercluster;

import org.oscim.layers.tile.MapTile;

public interface ITileObserver {
	void onTileAdded(MapTile tile);

	void onTileRemoved(MapTile tile);
}
