// Stand-in for the forked VTM library (org.oscim.renderer.LayerRenderer): a layer's renderer. Each
// map frame calls update(), then render() when ready; no GL runs here, so render draws nothing.
// setReady is public in the fork.
package org.oscim.renderer;

public abstract class LayerRenderer {
    public final RendererProperties rendererProperties = new RendererProperties();
    private volatile boolean mReady;
    boolean isInitialized;

    public boolean isReady() {
        return mReady;
    }

    public void setReady(boolean ready) {
        mReady = ready;
    }

    /** Called once before the first frame. */
    public boolean setup() {
        return true;
    }

    public abstract void update(GLViewport viewport);

    public abstract void render(GLViewport viewport);
}
