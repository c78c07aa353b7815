/*
 * Clustered marker layer that is enabled only within a zoom range. When a zoom ends, it compares
 * the map's zoom with its bounds, using the viewport's limits for a null bound. An explicit
 * setEnabled(false) overrides this until setEnabled(true) is called.
 */
package com.bririrex.components;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.oscim.event.Gesture;
import org.oscim.event.GestureObserver;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.map.Map;

public class ZoomdependentClusteredItemizedLayer<Item extends ClusteredMarkerItem> extends ClusteredItemizedLayer<Item> implements GestureObserver {

  @Nullable
  private final Integer minZoomLevel;
  @Nullable
  private final Integer maxZoomLevel;
  private boolean zoomEnabled;

  public ZoomdependentClusteredItemizedLayer(Map map, @Nullable Integer minZoom, @Nullable Integer maxZoom, ClusteredItemizedLayer.OnItemGestureListener<Item> listener) {
    // Starts empty, with no default marker symbol.
    super(map, new ArrayList<Item>(), (MarkerSymbol) null, listener);
    this.minZoomLevel = minZoom;
    this.maxZoomLevel = maxZoom;
    zoomEnabled = true;
    try {
      map.registerGestureObserver(this, Gesture.ZOOM, Gesture.ZOOMEND);
    } catch (Exception e) {}
  }

  @Override
  public boolean handleGesture(Gesture g, MotionEvent e) {
    // ZOOM gestures are registered but ignored here.
    if (g instanceof Gesture.ZoomEnd && zoomEnabled) {
      int currentZoom = map().getMapPosition().getZoomLevel();
      int minZoom = minZoomLevel != null ? minZoomLevel : map().viewport().getMinZoomLevel();
      int maxZoom = maxZoomLevel != null ? maxZoomLevel : map().viewport().getMaxZoomLevel();
      // With bounds 16 and null and a viewport maximum of 20, the layer is disabled at zoom 15 and
      // enabled at 17. Calls super so zoomEnabled is left as the caller set it.
      super.setEnabled(minZoom <= currentZoom && currentZoom <= maxZoom);
    }
    return false;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Unregisters so a detached layer no longer reacts to zooms.
    this.mMap.unregisterGestureObserver(this);
  }

  public void setAvoidClusteronInteraction(Item item){
    super.setAvoidClusterOnInteraction(item);
  }

  @Override
  public void setEnabled(boolean enabled) {
    zoomEnabled = enabled;
    super.setEnabled(enabled);
  }
}
