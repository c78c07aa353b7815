/*
 * Lets a renderer accept tile marker requests and viewport updates.
 */
package org.oscim.layers.markercluster;

import org.oscim.renderer.GLViewport;

public interface IClusteredMarkerRenderer<T extends ClusteredMarkerItem> {

	void requestMarkersForTile(MarkerTile<T> tile);

	void update(GLViewport v);
}
