// Stand-in for the forked VTM library (org.oscim.renderer.ExtrusionRenderer): the building
// extrusion renderer's settings; draws nothing here.
package org.oscim.renderer;

public class ExtrusionRenderer extends LayerRenderer {
    private boolean mCurrentSunPos = true;

    public void enableCurrentSunPos(boolean enable) {
        mCurrentSunPos = enable;
    }

    public boolean isCurrentSunPosEnabled() {
        return mCurrentSunPos;
    }

    @Override
    public void update(GLViewport viewport) {
        setReady(true);
    }

    @Override
    public void render(GLViewport viewport) {
    }
}
