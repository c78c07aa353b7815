// Stand-in for the forked VTM library (org.oscim.utils.QuadTree): a spatial index of boxes
// (searched linearly, see BoxIndex).
package org.oscim.utils;

public class QuadTree<T> extends BoxIndex<T> {
    /** Extent and depth of the tree; kept for the library's signature. */
    public QuadTree(int extents, int maxDepth) {
    }
}
