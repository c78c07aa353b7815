// Stand-in helper for the forked VTM library's spatial indexes (QuadTree, RTree): a box/item list
// searched linearly, which is plenty for the few hundred markers and rooms of a floor.
package org.oscim.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.oscim.core.Box;
import org.oscim.core.Point;

/**
 * Boxes are copied on insert, so a caller changing its Box later does not move the entry.
 * Nearest-neighbour results come ordered by distance to the box edge, which is zero inside the
 * box, with ties in insertion order.
 */
class BoxIndex<T> implements SpatialIndex<T> {
    private static final class Entry<T> {
        final Box box;
        final T item;

        Entry(Box box, T item) {
            this.box = new Box(box);
            this.item = item;
        }
    }

    private final List<Entry<T>> entries = new ArrayList<>();

    @Override
    public synchronized void insert(Box box, T item) {
        entries.add(new Entry<>(box, item));
    }

    /** Removes the entry of this very item whose box equals box. */
    @Override
    public synchronized boolean remove(Box box, T item) {
        for (Iterator<Entry<T>> it = entries.iterator(); it.hasNext(); ) {
            Entry<T> e = it.next();
            if (e.item == item && e.box.equals(box)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<T> search(Box bbox, List<T> results) {
        if (results == null) results = new ArrayList<>();
        for (Entry<T> e : entries)
            if (e.box.overlap(bbox)) results.add(e.item);
        return results;
    }

    @Override
    public synchronized List<T> searchKNearestNeighbors(Point center, int k, double maxDistance, List<T> results) {
        if (results == null) results = new ArrayList<>();
        List<Entry<T>> near = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        for (Entry<T> e : entries) {
            double dx = Math.max(0, Math.max(e.box.xmin - center.x, center.x - e.box.xmax));
            double dy = Math.max(0, Math.max(e.box.ymin - center.y, center.y - e.box.ymax));
            double d = Math.hypot(dx, dy);
            if (d > maxDistance) continue;
            int i = 0;
            while (i < dist.size() && dist.get(i) <= d) i++;
            near.add(i, e);
            dist.add(i, d);
        }
        for (int i = 0; i < near.size() && i < k; i++)
            results.add(near.get(i).item);
        return results;
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }

    @Override
    public synchronized int size() {
        return entries.size();
    }
}
