/*
 * Describes one point on a route leg: its location, transition details,
 * stair/elevator/escalator/hill flags, and the mutable angle, landmark and user distance. Identity
 * rests only on id and legIdx, so two waypoints sharing both are equal even when their other
 * fields differ.
 */
package com.dratetro.base.data

import com.dratetro.base.routing.Landmark

data class Waypoint(
    val tag: String?,
    val id: Int,
    val legIdx: Int,
    val location: Location,
    val distance: Double,
    val name: String?,
    var angle: Double,
    val transitionType: String?,
    val transitionRadius: Double?,
    val isStairs: Boolean,
    val isElevator: Boolean,
    val isEscalator: Boolean,
    val isHill: Boolean,
    val isIntermediateDestination: Boolean,
    val isVisibleForBLE: Boolean,
    var landmark: Landmark? = null,
    val isVirtual: Boolean = false,
    var userDistance: Double = Double.MAX_VALUE
) {
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // Requires the exact Waypoint class rather than an instance check, so a subclass instance
        // never equals a Waypoint.
        if (other == null || other.javaClass != Waypoint::class.java) {
            return false
        }
        val otherWaypoint = other as Waypoint?
        if (id != otherWaypoint!!.id) {
            return false
        }
        return legIdx == otherWaypoint.legIdx
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals so equal waypoints hash alike; e.g. id 2 with legIdx
        // 1 gives 63.
        return 31 * id + legIdx
    }

    override fun toString(): String {
        return "Waypoint(tag=$tag, id=$id, legIdx=$legIdx, location=$location, distance=$distance, name=$name, angle=$angle, transitionType=$transitionType, transitionRadius=$transitionRadius)"
    }
}
