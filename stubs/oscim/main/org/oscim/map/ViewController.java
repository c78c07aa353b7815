// Stand-in for the forked VTM library (org.oscim.map.ViewController): the viewport's setters;
// every change goes through the limits.
package org.oscim.map;

import org.oscim.core.MapPosition;
import org.oscim.core.Tile;

public class ViewController extends Viewport {

    public void setMapPosition(MapPosition pos) {
        mPos.copy(pos);
        limitPosition(mPos);
    }

    /** Moves the map by a screen offset in pixels. */
    public void moveMap(float mx, float my) {
        double rad = Math.toRadians(-mPos.bearing);
        double dx = mx * Math.cos(rad) - my * Math.sin(rad);
        double dy = mx * Math.sin(rad) + my * Math.cos(rad);
        double s = Tile.SIZE * mPos.scale;
        mPos.x -= dx / s;
        mPos.y -= dy / s;
        limitPosition(mPos);
    }

    /** Scales around a screen pixel given relative to the map centre; false when at a limit. */
    public boolean scaleMap(float scale, float pivotX, float pivotY) {
        double newScale = Math.max(getMinScale(), Math.min(getMaxScale(), mPos.scale * scale));
        if (newScale == mPos.scale) return false;
        float f = (float) (newScale / mPos.scale);
        moveMap(pivotX * (1 - f), pivotY * (1 - f));
        mPos.setScale(newScale);
        limitPosition(mPos);
        return true;
    }

    public void rotateMap(double radians, float pivotX, float pivotY) {
        setRotation(mPos.bearing + Math.toDegrees(radians));
    }

    public void setRotation(double degree) {
        mPos.setBearing((float) degree);
    }

    public boolean tiltMap(float move) {
        return setTilt(mPos.tilt + move);
    }

    public boolean setTilt(float tilt) {
        float t = Math.max(mMinTilt, Math.min(mMaxTilt, tilt));
        if (t == mPos.tilt) return false;
        mPos.tilt = t;
        return true;
    }

    public void setRoll(double roll) {
        mPos.roll = (float) roll;
    }
}
