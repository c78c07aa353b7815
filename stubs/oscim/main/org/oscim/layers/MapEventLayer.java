// Stand-in for the forked VTM library (org.oscim.layers.MapEventLayer): the map's own input
// layer, holding which map gestures are allowed; android's MapView turns touches into moves,
// zooms and rotations with these settings.
package org.oscim.layers;

import org.oscim.map.Map;

public class MapEventLayer extends Layer {
    private boolean mEnableRotate = true;
    private boolean mEnableTilt = true;
    private boolean mEnableMove = true;
    private boolean mEnableScale = true;
    private boolean mFixOnCenter = false;

    public MapEventLayer(Map map) {
        super(map);
    }

    public void enableRotation(boolean enable) {
        mEnableRotate = enable;
    }

    public boolean rotationEnabled() {
        return mEnableRotate;
    }

    public void enableTilt(boolean enable) {
        mEnableTilt = enable;
    }

    public boolean tiltEnabled() {
        return mEnableTilt;
    }

    public void enableMove(boolean enable) {
        mEnableMove = enable;
    }

    public boolean moveEnabled() {
        return mEnableMove;
    }

    public void enableZoom(boolean enable) {
        mEnableScale = enable;
    }

    public boolean zoomEnabled() {
        return mEnableScale;
    }

    /** When fixed, zoom and rotation turn around the map centre instead of the fingers. */
    public void setFixOnCenter(boolean enable) {
        mFixOnCenter = enable;
    }

    public boolean getFixOnCenter() {
        return mFixOnCenter;
    }
}
