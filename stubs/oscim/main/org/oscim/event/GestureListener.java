// Stand-in for the forked VTM library (org.oscim.event.GestureListener): layers that handle
// gestures; true stops the gesture from reaching the layers below.
package org.oscim.event;

public interface GestureListener {
    boolean onGesture(Gesture g, MotionEvent e);
}
