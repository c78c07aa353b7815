/*
 * Wraps a map of node lists with mutable source and target maps, all keyed by integer ids. Each
 * lookup returns null for an unknown key or a missing path map.
 */
package com.dratetro.base.routing

import com.dratetro.base.persistence.Node

// Node paths keyed by edge, together with source and target mappings
data class EdgePath(
    private val edgePath: Map<Int, List<Node>>?,
    var srcs: MutableMap<Int ,Int>,
    var targets: MutableMap<Int ,Int>,
) {
    /**
     * Computed once at construction, so later changes are not counted; 0 when the map is null.
     */
    val size: Int = edgePath?.size ?: 0

    fun addSource(key: Int, target: Int): Int?{
        return srcs.put(key, target)
    }
    fun addTarget(key: Int, target: Int): Int?{
        return targets.put(key, target)
    }
    fun edgePath(key: Int): List<Node>?{
        return edgePath?.get(key)
    }
    fun source(key: Int): Int?{
        return srcs.get(key)
    }
    fun target(key: Int): Int?{
        return targets.get(key)
    }
}
