// Stand-in for the forked VTM library (org.oscim.renderer.LocationRenderer): the settings of the
// location dot (colour, shader, accuracy zoom, the fork's shadow switch and height), drawn by
// nothing here.
package org.oscim.renderer;

import org.oscim.core.GeoPoint;
import org.oscim.layers.LocationLayer;
import org.oscim.map.Map;

public class LocationRenderer extends LayerRenderer {

    public interface Callback {
        boolean hasRotation();

        float getRotation();
    }

    private final Map mMap;
    private final LocationLayer mLayer;
    private Callback mCallback;
    private int mColor = 0xff3333cc;
    private int mShowAccuracyZoom = 12;
    private String mShader = "location_1";
    private boolean mShowUserShadow = true;
    private float mHeight;
    private boolean mAnimate;

    public LocationRenderer(Map map, LocationLayer layer, float scale) {
        mMap = map;
        mLayer = layer;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setColor(int color) {
        mColor = color;
        mMap.render();
    }

    public int getColor() {
        return mColor;
    }

    public void setShowAccuracyZoom(int showAccuracyZoom) {
        mShowAccuracyZoom = showAccuracyZoom;
    }

    public int getShowAccuracyZoom() {
        return mShowAccuracyZoom;
    }

    public void setShader(String shader) {
        mShader = shader;
    }

    public String getShader() {
        return mShader;
    }

    public void setShowUserShadow(boolean show) {
        mShowUserShadow = show;
    }

    public boolean getShowUserShadow() {
        return mShowUserShadow;
    }

    /** Fork: the height the dot is drawn at (its floor). */
    public void setHeight(float height) {
        mHeight = height;
        rendererProperties.heightOffset = height;
    }

    public float getHeight() {
        return mHeight;
    }

    public void animate(boolean enable) {
        mAnimate = enable;
    }

    /** A new position: the next frame shows it. */
    public void update() {
        mMap.render();
    }

    @Override
    public void update(GLViewport v) {
        setReady(mLayer.isEnabled() && mLayer.getPositionSync() != null);
        // keep frames coming while the dot glides to a new position
        GeoPoint shown = mLayer.getPositionSync();
        if (mAnimate && shown != null && !shown.equals(mLayer.getTargetPosition()))
            MapRenderer.animate();
    }

    @Override
    public void render(GLViewport v) {
    }
}
