/*
 * Creates the renderer for a given clustered marker layer.
 */
package org.oscim.layers.markercluster;

public interface ClusteredMarkerRendererFactory<T extends ClusteredMarkerItem> {
    ClusteredMarkerRenderer<T> create(ClusteredMarkerLayer<T> markerLayer);
}
