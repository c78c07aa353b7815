/*
 * Keeps the latest position, bearing, accuracy, relative height and floor, and passes changes to
 * one optional callback. onPositionChanged compares each incoming value with the stored one and
 * calls the callback only for the parts that changed. Height, bearing, floor and debug events can
 * also be forwarded directly. The class is also a string-keyed map, whose put and compareToValue
 * let callers store values and test whether a new value differs.
 */
package com.dratetro.cps.listener;

import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;

import java.util.HashMap;
import java.util.Objects;

public class PositionController extends HashMap<String, Object> {
    public double latestBearing = 0.0;
    private double relativeHeight = 0;
    public double latestInaccuracy = 0.0;
    /**
     * Milliseconds since the epoch of the last height, bearing or position event, stamped even
     * when nothing changed; 0 until the first one.
     */
    private long lastUpdated = 0;
    /**
     * Set once a position of a type other than step-detected or forced arrives; nothing here
     * clears it again.
     */
    public boolean hadRealWorldPosition = false;
    private IOnPositionCallback onPositionCallback;
    public IOnPositionCallback.PositionType latestPositionType = IOnPositionCallback.PositionType.IS_FORCED_POSITION;
    public LatLong latestPosition = null;
    public Integer latestFloor = null;
    private Cps.UpdateSpeed updateSpeed;

    public PositionController() {
    }

    public PositionController(IOnPositionCallback onPositionCallback, Cps.UpdateSpeed updateSpeed) {
        this.onPositionCallback = onPositionCallback;
        this.updateSpeed = updateSpeed;
    }
    public Cps.UpdateSpeed getUpdateSpeed(){
        return this.updateSpeed;
    }

    public void setUpdateSpeed(Cps.UpdateSpeed updateSpeed) {
        this.updateSpeed = updateSpeed;
    }

    /**
     * Forwards the height without storing it in relativeHeight, so a later onPositionChanged with
     * the same height still reports it as changed.
     */
    public void onHeightChanged(double height) {
        this.lastUpdated = System.currentTimeMillis();
        if (this.onPositionCallback != null) {
            this.onPositionCallback.relativeHeightChanged(height);
        }
    }

    public void onBearingChanged(double bearing) {
        this.lastUpdated = System.currentTimeMillis();
        if (this.onPositionCallback != null) {
            this.onPositionCallback.bearingChanged(bearing);
        }
    }

    public void onPositionChanged(LatLong position, double bearing, double height, double accuracy, Integer floor, IOnPositionCallback.PositionType newPositionType) {
        this.lastUpdated = System.currentTimeMillis();
        // The position is compared by reference with !=, so a new LatLong object with equal
        // coordinates still counts as a change.
        if (this.latestBearing != bearing || this.latestPosition != position || this.latestInaccuracy != accuracy || this.latestPositionType != newPositionType) {

            if (newPositionType != IOnPositionCallback.PositionType.IS_STEP_DETECTED_LOCATION && newPositionType != IOnPositionCallback.PositionType.IS_FORCED_POSITION) {
                hadRealWorldPosition = true;
            }

            latestPosition = position;
            latestBearing = bearing;
            latestInaccuracy = accuracy;
            latestPositionType = newPositionType;
            if (this.onPositionCallback != null) {
                this.onPositionCallback.positionChanged(position, bearing, accuracy, newPositionType);
            }
        }

        if (relativeHeight != height) {
            relativeHeight = height;
            if (this.onPositionCallback != null) {
                this.onPositionCallback.relativeHeightChanged(height);
            }
        }

        // Objects.equals treats two nulls as equal, so a null floor triggers the callback only
        // when the stored floor was not null.
        if ((latestFloor == null && floor != null) || !Objects.equals(latestFloor, floor)) {
            latestFloor = floor;

            if (this.onPositionCallback != null) {
                this.onPositionCallback.onFloorChanged(floor);
            }
        }
    }

    public void setOnPositionCallback(IOnPositionCallback callback) {
        this.onPositionCallback = callback;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * Forwards the floor without updating latestFloor.
     */
    public void onFloorChanged(int newFloorLevel) {
        if (this.onPositionCallback != null) {
            this.onPositionCallback.onFloorChanged(newFloorLevel);
        }
    }

    public void onDebuggableObject(IDebuggable debuggable) {
        if (this.onPositionCallback != null) {
            this.onPositionCallback.onDebuggableObject(debuggable);
        }
    }

    /**
     * Returns true when the key is absent or the stored value differs, and false when the stored
     * value is null; both values are cast to type, which throws ClassCastException on a mismatch.
     * Example: with "a" stored as 3, compareToValue("a", 3, Integer.class) gives false and 4 gives
     * true.
     */
    public boolean compareToValue(String key, Object value, Class<?> type) {
        if (!this.containsKey(key)) {
            return true;
        }

        Object currentValue = this.get(key);
        if (currentValue == null) {
            return false;
        }

        return !type.cast(currentValue).equals(type.cast(value));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by identity hash codes, so two controllers holding the same entries
        // are not equal.
        return this.hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        return 17 * 31 + System.identityHashCode(this);
    }

    // key of the last put()
    private String lastPutKey = null;

    @Override
    public Object put(String key, Object value) {

        // When the same key is put twice in a row and more than one entry is held, the old entry
        // is removed first, so super.put returns null instead of the previous value.
        if (this.size() > 1 && this.lastPutKey != null && this.lastPutKey.equals(key)) {
            this.remove(lastPutKey);
        }

        Object object = super.put(key, value);
        this.lastPutKey = key;

        return object;
    }
}
