// Stand-in for the forked VTM library (org.oscim.backend.GLAdapter): platform GL switches; no GL
// here, only the fork's IOS_QUIRKS flag.
package org.oscim.backend;

public final class GLAdapter {
    public static boolean IOS_QUIRKS = false;

    private GLAdapter() {
    }
}
