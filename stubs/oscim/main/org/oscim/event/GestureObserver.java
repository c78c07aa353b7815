// Stand-in for the forked VTM library (org.oscim.event.GestureObserver, fork-only): receives the
// gestures it registered for through Map.registerGestureObserver, before any layer sees them.
package org.oscim.event;

import org.oscim.layers.Layer;

public interface GestureObserver extends Comparable<Layer> {
    boolean handleGesture(Gesture gesture, MotionEvent motionEvent);
}
