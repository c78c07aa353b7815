// Stand-in for the forked VTM library (org.oscim.utils.SpatialIndex): items indexed by boxes.
package org.oscim.utils;

import java.util.List;

import org.oscim.core.Box;
import org.oscim.core.Point;

public interface SpatialIndex<T> {
    void insert(Box box, T item);

    boolean remove(Box box, T item);

    /** Adds the items whose box overlaps bbox to results (a new list when null) and returns it. */
    List<T> search(Box bbox, List<T> results);

    /** Up to k items within maxDistance of center, nearest first. */
    List<T> searchKNearestNeighbors(Point center, int k, double maxDistance, List<T> results);

    void clear();

    int size();
}
