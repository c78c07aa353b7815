// Stand-in for the forked VTM library (org.oscim.android.input.AndroidMotionEvent, vtm-android): an
// android.view.MotionEvent as the map's MotionEvent.
package org.oscim.android.input;

import org.oscim.event.MotionEvent;

public class AndroidMotionEvent extends MotionEvent {
    private final android.view.MotionEvent mEvent;

    public AndroidMotionEvent(android.view.MotionEvent event) {
        mEvent = event;
    }

    @Override
    public long getTime() {
        return mEvent.getEventTime();
    }

    @Override
    public int getAction() {
        return mEvent.getAction();
    }

    @Override
    public float getX() {
        return mEvent.getX();
    }

    @Override
    public float getY() {
        return mEvent.getY();
    }

    @Override
    public float getX(int idx) {
        return mEvent.getX(idx);
    }

    @Override
    public float getY(int idx) {
        return mEvent.getY(idx);
    }

    @Override
    public int getPointerCount() {
        return mEvent.getPointerCount();
    }
}
