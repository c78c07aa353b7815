/*
 * Models one step of a route as a node in a doubly linked chain, holding its position, floor,
 * transition kind and routing metadata. The four deprecated boolean flags are views onto the
 * single transitionType string through one shared delegate class, so at most one of them can be
 * true at a time.
 */
package com.dratetro.base.routing

import com.dratetro.base.data.Coordinates
import kotlin.reflect.KProperty

data class RouteNode(
    override val id: Int,
    override var prev_node: IRouteNode?,
    override var next_node: IRouteNode?,
    override var edge_id: Int?,
    override var coordinates: Coordinates,
    override var floor: Int?,
    override var transitionType: String? = null,
    override var transitionRadius: Double = 0.0,
    override var tag: String? = null,
    override var intermediateDestination: Boolean = false,
    override var distance: Double = 0.0,
    override var angle: Double = 0.0,
    override var landmark: Landmark? = null,
    override var visibleForBLE: Boolean = false,
    override var isVirtual: Boolean = false,
    override var notFlavorConform: Boolean = false,
) : IRouteNode {

    /**
     * Each flag reads true only while transitionType equals its key, so isStairs is true for a
     * node whose type is "steps".
     */
    @Deprecated("Use transitionType directly")
    override var isHill: Boolean by Delegate(this, "hill")

    @Deprecated("Use transitionType directly")
    override var isStairs: Boolean by Delegate(this, "steps")

    @Deprecated("Use transitionType directly")
    override var isEscalator: Boolean by Delegate(this, "escalator")

    @Deprecated("Use transitionType directly")
    override var isElevator: Boolean by Delegate(this, "elevator")

    /**
     * Private class to manage getting and setting properties
     */
    private class Delegate(
        private val node: RouteNode,
        private val key: String
    ) {
        // The thisRef and property arguments are unused because each delegate keeps its own node
        // reference and key.
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            return key == node.transitionType
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // Setting a flag to true overwrites whatever type was there, so setting isHill and
            // then isStairs leaves only isStairs true.
            if (value) {
                node.transitionType = key
            } else if (node.transitionType == key) {
                // Clearing only resets the type when it belongs to this flag, so setting
                // isElevator to false on a "steps" node keeps "steps".
                node.transitionType = null
            }
        }
    }

    /**
     * trimIndent strips the shared leading indent from every line of the dump.
     */
    override fun toString(): String = """
        node_id {$id} prev_id {${prev_node?.id}} next_id {${next_node?.id}}
        edge_id {$edge_id} coordinates.latitude ${coordinates.latitude} coordinates.longitude ${coordinates.longitude}
        floor {$floor} transitionType {$transitionType} transitionRadius {$transitionRadius}
        tag {$tag} intermediateDestination {$intermediateDestination} distance {$distance}
        angle {$angle} landmark?.landmark ${landmark?.landmark} visibleForBLE {$visibleForBLE} 
        isVirtual {$isVirtual} notFlavorConform {$notFlavorConform}
    """.trimIndent()

    /**
     * Compares neighbours by id only, so equality and hashing never walk the linked chain.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is RouteNode && fields() == other.fields())

    /**
     * Built from the same list as equals, so equal nodes hash alike; changing any var field
     * changes the hash of a node already stored in a hash-based set.
     */
    override fun hashCode(): Int = fields().hashCode()

    /**
     * Coordinates and landmark count through their own equals, while neighbours contribute only
     * their ids.
     */
    private fun fields(): List<Any?> = listOf(
        id, prev_node?.id, next_node?.id, edge_id, coordinates, floor, transitionType,
        transitionRadius, tag, intermediateDestination, distance, angle, landmark,
        visibleForBLE, isVirtual, notFlavorConform
    )
}
