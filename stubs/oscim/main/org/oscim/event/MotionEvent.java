// Stand-in for the forked VTM library (org.oscim.event.MotionEvent): a touch or pointer event in
// screen pixels.
package org.oscim.event;

public abstract class MotionEvent {
    public static final int ACTION_MASK = 0xff;
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_UP = 6;
    public static final int ACTION_HOVER_MOVE = 7;
    public static final int ACTION_HOVER_EXIT = 10;

    public abstract long getTime();

    public abstract int getAction();

    public abstract float getX();

    public abstract float getY();

    public abstract float getX(int idx);

    public abstract float getY(int idx);

    public abstract int getPointerCount();

    public MotionEvent copy() {
        return this;
    }

    public void recycle() {
    }
}
