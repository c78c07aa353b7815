package com.dratetro.app.android.dratetro.core.routing;

import android.util.SparseIntArray;

/**
 * Representation for a Transition from one node to another on a different level
 */
public class TransitionResult {
    /*
    nodes and floors from transition element
    floor is index of array
    value is node id
     */
    public SparseIntArray targets = new SparseIntArray();
    /**
     * Like targets, this maps floor to node id. Both fields are public and can be swapped through
     * the setters.
     */
    public SparseIntArray sources = new SparseIntArray();

    public SparseIntArray getSources() {
        return sources;
    }
    public SparseIntArray getTargets() {
        return targets;
    }
    public void setSources(SparseIntArray s) {
        sources = s;
    }
    public void setTargets(SparseIntArray t) {
        targets = t;
    }
    /**
     * Counts targets only; sources may hold a different number of entries.
     */
    public int size() {
        return  getTargets().size();
    }
}
