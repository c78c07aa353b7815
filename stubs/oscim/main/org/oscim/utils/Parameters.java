// Stand-in for the forked VTM library (org.oscim.utils.Parameters): library-wide switches,
// including the fork's.
package org.oscim.utils;

public final class Parameters {
    /** Use the second map event layer. */
    public static boolean MAP_EVENT_LAYER2 = false;
    /** Size limit of a GL buffer, in bytes. */
    public static int MAXIMUM_BUFFER_SIZE = 8000000;
    /** Fork: skip drawing what lies off screen. */
    public static boolean USE_OFFSCREEN_OPTIMIZATIONS = true;
    /** Fork: triangulate polygons by ear clipping. */
    public static boolean USE_EARCUT_TESSELLATION = true;
    /** Fork: pixels added around the view when deciding what is visible. */
    public static int VIEWPORT_EXTENT = 100;
    /** Fork: recluster markers only while the map is not animating. */
    public static boolean ONLY_UPDATED_WHEN_IDLE = false;
    /** Fork: check node labels against all registered labels. */
    public static boolean GLOBAL_OVERLAPPING_NODE_CHECKS = true;
    /** Fork: check way labels against all registered labels. */
    public static boolean GLOBAL_OVERLAPPING_WAY_CHECKS = true;

    private Parameters() {
    }
}
