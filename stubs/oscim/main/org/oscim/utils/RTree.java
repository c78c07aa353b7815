// Stand-in for the forked VTM library (org.oscim.utils.RTree): a spatial index of boxes (searched
// linearly, see BoxIndex).
package org.oscim.utils;

public class RTree<T> extends BoxIndex<T> {
}
