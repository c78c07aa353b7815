/*
 * Identifies a routing node by its nodeId alone: equals, hashCode and compareTo all compare only
 * the id. Separate Node objects with the same id therefore act as one key in Dijkstra's sets and
 * maps.
 */
package com.dratetro.app.android.dratetro.core.routing;

/**
 * Represents one container node
 */
public class Node implements Comparable{

    private final Integer nodeId;
    /**
     * Public and mutable, starting true; equals and hashCode ignore it.
     */
    public boolean hasDirection = true;

    /**
     * Constructor
     *
     * @param nodeId id of node
     */
    public Node(Integer nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Orders by id with a null id first; a null or non-Node argument compares as equal (0).
     */
    @Override
    public int compareTo(Object o) {
        if (this == o)
            return 0;
        if (o == null)
            return 0;
        if (getClass() != o.getClass())
            return 0;
        Node other = (Node) o;
        if (nodeId == null) {
            if (other.nodeId != null)
                return -1;
        } else if (!nodeId.equals(other.nodeId))
            return other.nodeId == null ? 1 : nodeId.compareTo(other.nodeId);
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        Node other = (Node) o;
        if (nodeId == null) {
            if (other.nodeId != null)
                return false;
        } else if (!nodeId.equals(other.nodeId))
            return false;
        return true;
    }

    /**
     * @return id of node
     */
    public Integer getID() {
        return nodeId;
    }

    /**
     * Hashes the id's string form, so equal ids give equal hashes.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return nodeId.toString();
    }
}
