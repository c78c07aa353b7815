/*
 * Location layer that records when the user pans the map. It registers for MOVE gestures at
 * construction and flags the controller on each one.
 */
package com.bririrex.components;

import org.oscim.backend.CanvasAdapter;
import org.oscim.event.Gesture;
import org.oscim.event.GestureObserver;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.map.Map;

public class UserLocationLayer extends LocationLayer implements GestureObserver, Comparable<Layer> {
  private final UserLocationController controller;

  public UserLocationLayer(UserLocationController controller, Map map) {
    // Uses the platform canvas scale when none is given.
    this(controller, map, CanvasAdapter.getScale());
  }

  public UserLocationLayer(UserLocationController controller, Map map, float scale) {
    super(map, scale);
    this.controller = controller;
    observeMoveGesture();
  }

  private void observeMoveGesture() {
    try {
      map().registerGestureObserver(this, Gesture.MOVE);
    } catch (Exception e) {
      e.toString();
    }
  }

  @Override
  public boolean handleGesture(Gesture gesture, MotionEvent motionEvent) {
    controller.setUserDidMoveTheMap(true);
    // Returns false, so the move is not consumed and other handlers still get it.
    return false;
  }
}
