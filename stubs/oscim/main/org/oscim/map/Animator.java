// Stand-in for the forked VTM library (org.oscim.map.Animator): moves the viewport from the
// current position to a target over a duration, one step per map frame, with the fork's
// animation observers told every step. Fires Map.ANIM_START, Map.ANIM_END, and the fork's
// Map.ANIM_CANCELED when a running animation is cancelled or replaced.
package org.oscim.map;

import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.IAnimationObserver;

public class Animator {
    public static final long DEFAULT_DURATION = 500;

    private final Map mMap;
    private final MapPosition mStartPos = new MapPosition();
    private final MapPosition mEndPos = new MapPosition();
    private final MapPosition mCurPos = new MapPosition();
    private final CopyOnWriteArrayList<IAnimationObserver> observers = new CopyOnWriteArrayList<>();
    private long mStart;
    private long mDuration;
    private boolean mActive;

    public Animator(Map map) {
        mMap = map;
    }

    public void registerObserver(IAnimationObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void unregisterObserver(IAnimationObserver observer) {
        observers.remove(observer);
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    /** The position the running animation ends at. */
    public synchronized MapPosition getEndPosition() {
        MapPosition p = new MapPosition();
        p.copy(mEndPos);
        return p;
    }

    public void animateTo(MapPosition pos) {
        animateTo(DEFAULT_DURATION, pos);
    }

    public void animateTo(long duration, MapPosition pos) {
        boolean replaced;
        synchronized (this) {
            replaced = mActive;
            mMap.viewport().getMapPosition(mStartPos);
            mEndPos.copy(pos);
            mMap.viewport().limitPosition(mEndPos);
            mStart = DateTimeAdapter.instance.getCurrentMillis();
            mDuration = Math.max(0, duration);
            mActive = true;
        }
        if (replaced) mMap.events.fire(Map.ANIM_CANCELED, mStartPos);
        mMap.events.fire(Map.ANIM_START, mStartPos);
        mMap.updateMap(true);
    }

    /** Fits the box into the view, keeping bearing and tilt. */
    public void animateTo(long duration, BoundingBox bbox) {
        MapPosition pos = new MapPosition();
        mMap.viewport().getMapPosition(pos);
        float bearing = pos.bearing, tilt = pos.tilt;
        pos.setByBoundingBox(bbox, (int) mMap.viewport().getWidth(), (int) mMap.viewport().getHeight());
        pos.bearing = bearing;
        pos.tilt = tilt;
        animateTo(duration, pos);
    }

    public void animateTo(BoundingBox bbox) {
        animateTo(DEFAULT_DURATION, bbox);
    }

    public void animateTo(long duration, GeoPoint geoPoint, double scale, boolean relative) {
        MapPosition pos = new MapPosition();
        mMap.viewport().getMapPosition(pos);
        pos.setPosition(geoPoint);
        pos.setScale(relative ? pos.scale * scale : scale);
        animateTo(duration, pos);
    }

    public void animateTo(GeoPoint p) {
        animateTo(DEFAULT_DURATION, p, 1, true);
    }

    public void cancel() {
        synchronized (this) {
            if (!mActive) return;
            mActive = false;
        }
        MapPosition pos = new MapPosition();
        mMap.viewport().getMapPosition(pos);
        mMap.events.fire(Map.ANIM_CANCELED, pos);
    }

    /**
     * Called by the map once per frame: moves the viewport to this frame's step, tells the
     * observers and, on the last step, fires Map.ANIM_END. True while more steps follow.
     */
    boolean updateAnimation() {
        MapPosition step;
        boolean done;
        synchronized (this) {
            if (!mActive) return false;
            long elapsed = DateTimeAdapter.instance.getCurrentMillis() - mStart;
            float t = mDuration == 0 ? 1 : Math.min(1f, Math.max(0f, elapsed / (float) mDuration));
            // ease in and out
            float f = t * t * (3 - 2 * t);
            mCurPos.x = mStartPos.x + (mEndPos.x - mStartPos.x) * f;
            mCurPos.y = mStartPos.y + (mEndPos.y - mStartPos.y) * f;
            double logStart = Math.log(mStartPos.scale), logEnd = Math.log(mEndPos.scale);
            mCurPos.setScale(Math.exp(logStart + (logEnd - logStart) * f));
            float db = mEndPos.bearing - mStartPos.bearing;
            if (db > 180) db -= 360;
            else if (db < -180) db += 360;
            mCurPos.setBearing(mStartPos.bearing + db * f);
            mCurPos.tilt = mStartPos.tilt + (mEndPos.tilt - mStartPos.tilt) * f;
            mCurPos.roll = mStartPos.roll + (mEndPos.roll - mStartPos.roll) * f;
            if (t >= 1) {
                mCurPos.copy(mEndPos);
                mActive = false;
            }
            mMap.viewport().setMapPosition(mCurPos);
            step = new MapPosition();
            step.copy(mCurPos);
            done = !mActive;
        }
        for (IAnimationObserver o : observers)
            o.update(step);
        if (done) mMap.events.fire(Map.ANIM_END, step);
        return !done;
    }
}
