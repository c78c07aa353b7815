/*
 * Finds a shortest route from the graph's start node to its target using Dijkstra's algorithm over
 * the distances the graph reports. run() must be called before getPath(), because run() builds the
 * distance, predecessor, frontier and visited collections. getPath() then walks the predecessor
 * map back from the target.
 */
package com.dratetro.routing.pathfinding

import com.dratetro.base.persistence.Node
import com.dratetro.base.routing.Edge
import com.dratetro.base.routing.Graph

class Dijkstra(
    private var graph: Graph
) {
    private var visited: MutableSet<Node?>? = null
    private var frontier: MutableSet<Node?>? = null
    private var distances: MutableMap<Node?, Double>? = null
    private var previous: MutableMap<Node?, Node?>? = null
    private val edges: MutableList<Edge> = graph.edges.toMutableList()
    private var start: Node? = graph.start
    private var target: Node? = graph.target

    /**
     * Gives a neighbour a shorter distance when going through node beats its current one, records
     * node as its predecessor and puts it back on the frontier. For example, with node at 2 and an
     * edge of 3, a neighbour at 7 drops to 5.
     */
    private fun relaxNeighbors(node: Node?) {
        graph.getNeighbors(node)?.forEach { neighbor ->
            if (distanceTo(neighbor) > distanceTo(node) + edgeDistance(node, neighbor)) {
                distances!![neighbor] = distanceTo(node) + edgeDistance(node, neighbor)
                previous!![neighbor] = node
                frontier!!.add(neighbor)
            }
        }
    }

    private fun edgeDistance(node: Node?, target: Node): Double {
        return graph.getDistance(node, target)
    }

    /**
     * Scans the whole set linearly. On ties it keeps the node it met first, and an empty or
     * all-null set gives null.
     */
    private fun closestNode(set: Set<Node?>?): Node? = set?.filterNotNull()?.fold(null as Node?) { closest, n ->
        if (closest == null || distanceTo(n) < distanceTo(closest)) n else closest
    }

    /**
     * A node never reached counts as Double.MAX_VALUE, so any finite route replaces it.
     */
    private fun distanceTo(destination: Node?): Double = distances!![destination] ?: Double.MAX_VALUE

    fun getPath(): List<Node>? {
        val path = mutableListOf<Node>()
        val f = target
        // Returns null when the target was never reached, and also when the target is the start,
        // which has no predecessor.
        if (previous!![f] == null) {
            return null
        }
        var n = f
        while (previous!![n] != null) {
            n = previous!![n]
            n?.let { path.add(it) }
        }
        path.reverse()
        if (path.size > 0) {
            f?.let { path.add(it) }
        }

        return path
    }

    fun run() {
        visited = mutableSetOf()
        frontier = mutableSetOf()
        distances = mutableMapOf()
        previous = mutableMapOf()
        distances!![start] = 0.0
        frontier!!.add(start)

        while (frontier!!.size > 0) {
            val node = closestNode(frontier)
            visited!!.add(node)
            frontier!!.remove(node)
            relaxNeighbors(node)
            // Stops as soon as the target is taken from the frontier, even if other nodes are
            // still queued.
            if (node != null && node == target) {
                break
            }
        }
    }
}
