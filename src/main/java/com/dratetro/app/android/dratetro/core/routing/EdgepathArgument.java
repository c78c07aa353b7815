/*
 * Holds one entry of an edge path: a node with its edge, the ids of the neighbouring nodes,
 * coordinates, floor, type and an optional transition radius. All values are set once in the
 * constructor and read through getters named as shown, such as getNextode_id and getPrevnode_id.
 */
package com.dratetro.app.android.dratetro.core.routing;

import androidx.annotation.Nullable;

/**
 * Data model for server response class the full edge
 */
public class EdgepathArgument {

    /**
     * Ids and floor are boxed Integers and may be null, unlike latitude and longitude, which are
     * primitive doubles.
     */
    private Integer nodeId;

    private Integer edgeId;

    private Integer prevNodeId;

    private Integer nextNodeId;

    private double latitude;

    private double longitude;

    private Integer floor;

    private String type;

    private Float transitionRadius;

    public EdgepathArgument(Integer nodeId,
                            Integer edgeId,
                            Integer prevNodeId,
                            Integer nextNodeId,
                            double latitude,
                            double longitude,
                            Integer floor,
                            String type,
                            Float transitionRadius) {
        this.nodeId = nodeId;
        this.edgeId = edgeId;
        this.prevNodeId = prevNodeId;
        this.nextNodeId = nextNodeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.type = type;
        this.transitionRadius = transitionRadius;
    }

    public Integer getEdge_id() {
        return edgeId;
    }

    public Integer getFloor() {
        return floor;
    }

    public double getLat() {
        return latitude;
    }

    public double getLon() {
        return longitude;
    }

    public Integer getNextode_id() {
        return nextNodeId;
    }

    public Integer getNode_id() {
        return nodeId;
    }

    public Integer getPrevnode_id() {
        return prevNodeId;
    }

    public String getType() {
        return type;
    }

    /**
     * Null when the entry has no transition radius, so callers must check before unboxing.
     */
    @Nullable
    public Float getTransitionRadius() {
        return transitionRadius;
    }
}
