// Stand-in for the forked VTM library (org.oscim.utils.Utils): the fork's applyVerticalOffset,
// which raises a layer or renderer to a floor's height.
package org.oscim.utils;

import org.oscim.layers.Layer;
import org.oscim.renderer.RendererProperties;

public final class Utils {
    /** Height of one floor in the units the renderers draw heights in. */
    public static final float FLOOR_HEIGHT = 2.5f;
    /** Floors beyond this are drawn at its height. */
    public static final int MAX_FLOOR_OFFSET = 3;

    private Utils() {
    }

    public static void applyVerticalOffset(int floor, Layer layer) {
        if (layer != null) layer.setVerticalOffset(floor);
    }

    /** Height of the floor, clamped to +-MAX_FLOOR_OFFSET floors: floor 2 is 5, floor -5 is -7.5. */
    public static void applyVerticalOffset(int floor, RendererProperties properties) {
        if (properties == null) return;
        int f = Math.max(-MAX_FLOOR_OFFSET, Math.min(MAX_FLOOR_OFFSET, floor));
        properties.heightOffset = f * FLOOR_HEIGHT;
    }
}
