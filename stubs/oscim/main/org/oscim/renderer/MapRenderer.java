// Stand-in for the forked VTM library (org.oscim.renderer.MapRenderer): renderers call animate()
// to ask for another frame; the map consumes the request after each frame.
package org.oscim.renderer;

public final class MapRenderer {
    private static volatile boolean animateRequested;

    private MapRenderer() {
    }

    public static void animate() {
        animateRequested = true;
    }

    /** True once per animate() call. */
    public static synchronized boolean consumeAnimateRequest() {
        boolean r = animateRequested;
        animateRequested = false;
        return r;
    }
}
