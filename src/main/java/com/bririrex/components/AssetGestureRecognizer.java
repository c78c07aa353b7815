/*
 * Handles gestures on asset markers for both clustered and plain itemized layers. Each single tap
 * runs the marker's onTap and is consumed, long presses are consumed with no action, and hovers
 * are passed on.
 */
package com.bririrex.components;

import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;

public class AssetGestureRecognizer implements ClusteredItemizedLayer.OnItemGestureListener<VTMMarker>, ItemizedLayer.OnItemGestureListener<VTMMarker> {
  @Override
  public boolean onItemHover(int i, VTMMarker VTMMarker) { return false; }

  @Override
  public boolean onItemHoverIn(VTMMarker item, MotionEvent event) { return false; }

  @Override
  public boolean onItemHoverOut(MotionEvent motionEvent) { return false; }

  @Override
  public boolean onItemLongPress(VTMMarker VTMMarker) { return true; }

  @Override
  public boolean onItemSingleTapUp(VTMMarker item) {
    item.onTap();
    return true;
  }

  /**
   * Index overloads delegate to the item-only forms, so both layer types behave alike.
   */
  @Override
  public boolean onItemLongPress(int i, VTMMarker VTMMarker) { return onItemLongPress(VTMMarker); }

  @Override
  public boolean onItemSingleTapUp(int i, VTMMarker item) { return onItemSingleTapUp(item); }
}
