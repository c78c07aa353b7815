/*
 * Finds tour legs that end at the same location and picks which of them to hide.
 * duplicatedDestinations maps each end location to the iteration positions of the legs ending
 * there. hide reads that map with the active leg index to keep one leg per shared location
 * visible.
 */
package com.bririrex.util

import com.dratetro.base.data.Locations
import com.dratetro.base.data.Waypoint
import java.util.concurrent.ConcurrentMap

object DestinationUtils {
    fun duplicatedDestinations(tour: ConcurrentMap<Int, List<Waypoint>>): Map<Locations, List<Int>> {
        val duplicatedIndexesPerLocation = mutableMapOf<Locations, MutableList<Int>>()
        synchronized(tour) {
            // Positions follow the map's iteration order, not its keys. Each leg's position is
            // added once for every leg ending at the same location, itself included, so legs 1 and
            // 3 sharing a location give [1, 1, 3, 3] while a lone leg gives a single entry.
            var lastWaypointIndex = 0
            tour.values.forEach { points: List<Waypoint> ->
                val locationId = points.lastOrNull()?.location
                tour.entries.forEach { (_, currentPoints) ->
                    val simulationLocation = currentPoints.lastOrNull()?.location
                    if (simulationLocation == locationId && locationId != null) {
                        if (!duplicatedIndexesPerLocation.containsKey(locationId)) {
                            duplicatedIndexesPerLocation.put(
                                locationId,
                                mutableListOf(lastWaypointIndex)
                            )
                        } else {
                            duplicatedIndexesPerLocation[locationId]?.add(lastWaypointIndex)
                        }

                    }
                }
                lastWaypointIndex++
            }
        }
        return duplicatedIndexesPerLocation
    }

    fun hide(
        x: Int,
        leg: List<Waypoint>,
        activeLeg: Int,
        duplicationMap: Map<Locations, List<Int>>
    ): Boolean {
        if (leg.isEmpty()) {
            return true
        }
        val indexList = duplicationMap.getOrDefault(leg.last().location, listOf())
        val list = if (indexList.size > 1) indexList else null
        // only one leg of a shared destination stays visible
        val visible = if (list != null) {
            // With [1, 1, 3, 3] and activeLeg 3, upcoming is [3, 3], so only x = 3 shows. Once no
            // index is upcoming, only the highest index shows.
            val upcoming = list.filter { it >= activeLeg - 1 }
            if (upcoming.isNotEmpty() || x != indexList.max()) {
                upcoming.minOrNull() == x
            } else {
                true
            }
        } else {
            true
        }
        return !visible
    }
}
