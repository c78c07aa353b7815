/*
 * Records, for one relation, which node serves each floor, and orders elements so those covering
 * more floors come first.
 */
package com.dratetro.base.routing

import com.dratetro.base.data.Coordinates

class TransitElement(
    var relationNo: Int = 0
) : Comparable<TransitElement> {
    /**
     * Keyed by floor with the node id as value; adding the same floor again replaces its node, so
     * size counts distinct floors.
     */
    val nodesAndFloors: MutableMap<Int, Int> = mutableMapOf()

    val size: Int
        get() = nodesAndFloors.size

    var latLong: Coordinates? = null
        private set

    fun addTransition(floor: Int, node: Int) {
        nodesAndFloors[floor] = node
    }

    fun containsFloor(floor: Int): Boolean {
        return nodesAndFloors.containsKey(floor)
    }

    /**
     * Returns the pos-th floor in ascending order, e.g. floors {3, -1, 0} with pos 1 give 0; an
     * out-of-range pos yields null.
     */
    fun getFloor(pos: Int): Int? {
        return try {
            nodesAndFloors.keys.sorted()[pos]
        } catch (e: Throwable) {
            null
        }
    }

    fun getNodeId(floor: Int): Int? {
        return nodesAndFloors[floor]
    }

    /**
     * Also overwrites latLong on every call, even with null.
     */
    fun addTransition(floor: Int, node: Int, latlong: Coordinates?) {
        nodesAndFloors[floor] = node
        latLong = latlong
    }

    /**
     * An ascending sort therefore puts elements with more floors first, and equal sizes compare as
     * 0.
     */
    override fun compareTo(other: TransitElement): Int {
        return if (this.size > other.size) {
            -1
        } else if (this.size < other.size) {
            1
        } else 0
    }
}
