// Stand-in for the forked VTM library (org.oscim.renderer.GLState): GL state switches; no GL here.
package org.oscim.renderer;

public final class GLState {
    private GLState() {
    }

    public static void test(boolean depthTest, boolean stencilTest) {
    }

    public static void blend(boolean enable) {
    }
}
