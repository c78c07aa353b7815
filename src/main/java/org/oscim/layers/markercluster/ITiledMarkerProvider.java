/*
 * Fills a marker tile with markers for that tile.
 */
package org.oscim.layers.markercluster;

public interface ITiledMarkerProvider<T extends ClusteredMarkerItem> {
	void getMarkersForTile(MarkerTile<T> tile);
}
