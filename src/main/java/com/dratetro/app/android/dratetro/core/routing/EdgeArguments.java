/*
 * Holds a pair of edge ids as nullable Integers, read through getters named getEdge1_id and
 * getEdge2_id; the fields are never changed after construction.
 */
package com.dratetro.app.android.dratetro.core.routing;

/**
 * Data model for server response class the edge
 */
public class EdgeArguments {

    private Integer edge1Id;
    private Integer edge2Id;

    public EdgeArguments(final Integer edge1Id, final Integer edge2Id) {
        this.edge1Id = edge1Id;
        this.edge2Id = edge2Id;
    }

    public Integer getEdge1_id() {
        return edge1Id;
    }

    public Integer getEdge2_id() {
        return edge2Id;
    }
}
