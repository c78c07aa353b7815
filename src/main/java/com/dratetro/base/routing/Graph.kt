/*
 * Stores a routing graph as edges plus optional start and target nodes, and keeps per-node
 * distance and neighbor tables keyed by node id that the add methods fill and the getters read.
 */
package com.dratetro.base.routing

import com.dratetro.base.persistence.Node

data class Graph(
    var edges: List<Edge>,
    var start: Node?,
    var target: Node?,
) {
    constructor() : this(listOf(), null, null)

    /**
     * Keyed by source id, then neighbor id. Body properties like this one are not part of the data
     * class's equals, hashCode or copy, so a copy starts with empty tables.
     */
    private val distances: MutableMap<Int, MutableMap<Int, Double>> = mutableMapOf()
    private val neighbors: MutableMap<Int, MutableList<Node>> = mutableMapOf()

    fun addNodeDistance(node: Node, neighbor: Node, weight: Double) {
        // Both node ids must be non-null or this throws; a repeated pair overwrites the earlier
        // weight.
        if (!distances.containsKey(node.id!!)) {
            distances[node.id!!] = mutableMapOf()
        }
        distances[node.id]?.put(neighbor.id!!, weight)
    }

    fun addNodeNeighbor(node: Node, neighbor: Node) {
        if (!neighbors.containsKey(node.id!!)) {
            neighbors[node.id!!] = mutableListOf()
        }
        neighbors[node.id]?.add(neighbor)
    }

    /**
     * A null source or a missing pair yields Double.MAX_VALUE rather than an error.
     */
    fun getDistance(src: Node?, dst: Node): Double {
        if (src == null) {
            return Double.MAX_VALUE
        }
        return distances[src.id]?.get(dst.id) ?: Double.MAX_VALUE
    }

    fun getNeighbors(node: Node?): MutableList<Node>? {
        if (node == null) {
            return null
        }
        return neighbors[node.id]
    }

    fun setGraph(edges: List<Edge>) {
        this.edges=edges
    }
}
