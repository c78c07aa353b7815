// Stand-in for the forked VTM library (org.oscim.layers.LocationLayer): the user's position dot.
// Keeps the position and accuracy; the fork's setPositionAnimated glides the shown position to
// the new one over minimalAnimationDuration, and getPositionSync returns the position shown now.
package org.oscim.layers;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;
import org.oscim.renderer.LocationRenderer;

public class LocationLayer extends Layer {
    public final LocationRenderer locationRenderer;

    /** Fork: duration of an animated position change, in milliseconds. */
    public long minimalAnimationDuration = 750;
    /** Fork: size factor of the dot. */
    public float blueDotSize = 1;

    private GeoPoint mFrom;
    private GeoPoint mTo;
    private long mAnimStart;
    private double mAccuracy;

    public LocationLayer(Map map) {
        this(map, CanvasAdapter.getScale());
    }

    public LocationLayer(Map map, float scale) {
        super(map);
        mRenderer = locationRenderer = new LocationRenderer(map, this, scale);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        locationRenderer.animate(enabled);
    }

    public void setPosition(double latitude, double longitude, double accuracy) {
        setPosition(new GeoPoint(latitude, longitude), accuracy);
    }

    public synchronized void setPosition(GeoPoint position, double accuracy) {
        mFrom = mTo = position;
        mAccuracy = accuracy;
        mAnimStart = 0;
        locationRenderer.update();
    }

    public synchronized void setPositionAnimated(GeoPoint position, double accuracy) {
        GeoPoint now = getPositionSync();
        mFrom = now != null ? now : position;
        mTo = position;
        mAccuracy = accuracy;
        mAnimStart = DateTimeAdapter.instance.getCurrentMillis();
        locationRenderer.update();
    }

    /** The position shown at this moment: part way along a running animation, else the last set. */
    public synchronized GeoPoint getPositionSync() {
        if (mTo == null) return null;
        if (mAnimStart == 0 || minimalAnimationDuration <= 0 || mFrom.equals(mTo)) return mTo;
        double t = (DateTimeAdapter.instance.getCurrentMillis() - mAnimStart) / (double) minimalAnimationDuration;
        if (t >= 1) return mTo;
        t = Math.max(0, t);
        return new GeoPoint(mFrom.lat + (mTo.lat - mFrom.lat) * t, mFrom.lon + (mTo.lon - mFrom.lon) * t);
    }

    /** The position last set, where an animation ends. */
    public synchronized GeoPoint getTargetPosition() {
        return mTo;
    }

    public synchronized double getAccuracy() {
        return mAccuracy;
    }
}
