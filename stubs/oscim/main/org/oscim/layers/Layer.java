// Stand-in for the forked VTM library (org.oscim.layers.Layer): a map layer with an optional
// renderer, an enabled flag and the fork's z-index (layers compare by it) and vertical (floor)
// offset.
package org.oscim.layers;

import org.oscim.map.Map;
import org.oscim.renderer.LayerRenderer;
import org.oscim.utils.Utils;

public abstract class Layer implements Comparable<Layer> {

    public interface EnableHandler {
        void changed(boolean enabled);
    }

    protected final Map mMap;
    protected LayerRenderer mRenderer;
    private boolean mEnabled = true;
    private EnableHandler mEnableHandler;
    private int mZIndex;
    private int mVerticalOffset;

    public Layer(Map map) {
        mMap = map;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        if (mEnabled == enabled) return;
        mEnabled = enabled;
        if (mEnableHandler != null) mEnableHandler.changed(enabled);
        mMap.updateMap(true);
    }

    public void setEnableHandler(EnableHandler enableHandler) {
        mEnableHandler = enableHandler;
    }

    /** Called when the layer is removed from the map. */
    public void onDetach() {
    }

    public LayerRenderer getRenderer() {
        return mRenderer;
    }

    public Map map() {
        return mMap;
    }

    public int getzIndex() {
        return mZIndex;
    }

    public void setzIndex(int zIndex) {
        mZIndex = zIndex;
    }

    public int getVerticalOffset() {
        return mVerticalOffset;
    }

    /** Raises the layer to the given floor: its renderer draws at that floor's height. */
    public void setVerticalOffset(int verticalOffset) {
        mVerticalOffset = verticalOffset;
        if (mRenderer != null)
            Utils.applyVerticalOffset(verticalOffset, mRenderer.rendererProperties);
    }

    @Override
    public int compareTo(Layer other) {
        return Integer.compare(mZIndex, other.getzIndex());
    }
}
