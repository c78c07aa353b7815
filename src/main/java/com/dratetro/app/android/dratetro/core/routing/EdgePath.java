package com.dratetro.app.android.dratetro.core.routing;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Represents path over edges
 */
public class EdgePath{

    /**
     * path over edges
     * (key, value) -> (edgeid, nodeids)[][]
     */
    private SparseArray<Integer[]> edgePaths;

    /**
     * List of targets corresponding to the edges in Edgepaths (key, value) -> (floor, nodeid)
     */
    private SparseIntArray targets;

    /**
     * List of sources corresponding to the edges in Edgepaths (key, value) -> (floor, nodeid)
     */
    private SparseIntArray sources;

    /**
     * Constructor
     *
     * @param edgePaths path over edges
     * @param sources sources corresponding to the edges in Edgepaths
     * @param targets targets corresponding to the edges in Edgepaths
     */
    public EdgePath(SparseArray<Integer[]> edgePaths, SparseIntArray sources, SparseIntArray targets) {
        // The three arrays are parallel and keyed by the same edge-path index.
        this.edgePaths = edgePaths;
        this.targets = targets;
        this.sources = sources;
    }

    /**
     * Adds a new source id.
     * @param index index on edgePath
     * @param value the new source id
     */
    public void addSource(int index, Integer value) {
        // SparseIntArray.append is cheap when the index exceeds all existing keys; an index that
        // already exists replaces its value.
        sources.append(index, value);
    }

    /**
     * Adds a new target id.
     * @param index index on edgePath
     * @param value the new target id
     */
    public void addTarget(int index, Integer value) {
        targets.append(index, value);
    }

    /**
     * Adds a new target id at the end.
     * @param value the new target id
     */
    public void addTargetToEnd(Integer value) { targets.append(targets.size(), value); }

    /**
     * Getter
     *
     * @return path over edges at index
     */
    public Integer[] getEdgePath(int index) {
        // Returns null when no path is stored at that index.
        return edgePaths.get(index);
    }

    /**
     * Getter
     *
     * @return source corresponding to the edges in Edgepaths
     */
    public int getSource(int index) {
        // SparseIntArray.get returns 0 for a missing index, which cannot be told apart from a
        // stored id 0.
        return sources.get(index);
    }

    /**
     * Getter
     *
     * @return source corresponding to the edges in Edgepaths
     */
    public SparseIntArray getSources() {
        // Returns the live array, so changes to it change this path.
        return sources;
    }

    /**
     * Getter
     *
     * @return targets corresponding to the edges in Edgepaths
     */
    public int getTarget(int index) {
        return targets.get(index);
    }

    /**
     * Getter
     *
     * @return targets corresponding to the edges in Edgepaths
     */
    public SparseIntArray getTargets() {
        return targets;
    }

    /**
     * Setter
     *
     * @param sources sources corresponding to the edges in Edgepaths
     */
    public void setSources(final SparseIntArray sources) { this.sources = sources; }

    /**
     * Setter
     *
     * @param targets targets corresponding to the edges in Edgepaths
     */
    public void setTargets(final SparseIntArray targets) { this.targets = targets; }

    /**
     * Getter for size
     * @return size of path
     */
    public int size() {
        // Counts the edge paths only; sources and targets may hold a different number of entries.
        return edgePaths.size();
    }
}
