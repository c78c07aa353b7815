/*
 * Describes a weighted link between two nodes, either of which may be null.
 */
package com.dratetro.base.routing

import com.dratetro.base.persistence.Node

data class Edge(
    val source: Node?,
    val destination: Node?,
    val weight: Double
) {
    override fun toString(): String {
        return "$source $destination"
    }
}
