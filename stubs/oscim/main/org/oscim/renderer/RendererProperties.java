// Stand-in for the forked VTM library (the fork's renderer properties, LayerRenderer's
// rendererProperties): the height a layer is drawn at (its floor) and whether it is drawn at all.
package org.oscim.renderer;

public class RendererProperties {
    public float heightOffset;
    private boolean inactive;

    public boolean isInactive() {
        return inactive;
    }

    /** An inactive renderer is skipped in every frame. */
    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }
}
