package com.bririrex.components;

import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;

/**
 * Unlike the asset recognizer, a tap is consumed only for markers with a dratetro id. Other markers
 * fall through to whatever handles the tap next.
 */
public class POIGestureRecognizer implements ClusteredItemizedLayer.OnItemGestureListener<VTMMarker>, ItemizedLayer.OnItemGestureListener<VTMMarker> {
  @Override
  public boolean onItemHover(int index, VTMMarker marker) {
    return false;
  }

  @Override
  public boolean onItemHoverIn(VTMMarker marker, MotionEvent event) {
    return false;
  }

  @Override
  public boolean onItemHoverOut(MotionEvent motionEvent) {
    return false;
  }

  @Override
  public boolean onItemLongPress(VTMMarker marker) {
    // Long presses are always consumed, without any action.
    return true;
  }

  @Override
  public boolean onItemSingleTapUp(VTMMarker marker) {
    if (marker.getDratetroId() != null) {
      marker.onTap();
      return true;
    }
    return false;
  }

  @Override
  public boolean onItemLongPress(int index, VTMMarker marker) {
    return onItemLongPress(marker);
  }

  @Override
  public boolean onItemSingleTapUp(int index, VTMMarker marker) {
    return onItemSingleTapUp(marker);
  }
}
