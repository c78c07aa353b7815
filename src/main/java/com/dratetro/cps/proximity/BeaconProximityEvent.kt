/*
 * Decides proximity enter or exit for an optional campaign from one beacon's position, floor and
 * range. Area checks measure the distance from the beacon's coordinates. Beacon updates compare
 * the smoothed distance and the floor. Without a campaign, no trigger is scheduled.
 */
package com.dratetro.cps.proximity

import com.dratetro.app.android.dratetro.base.data.Campaign
import com.dratetro.cps.abstracts.DefaultProximityEvent
import com.dratetro.cps.bluetooth.Beacon
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.dratetro.cps.interfaces.IBeaconProximityCallback
import com.dratetro.cps.interfaces.ICpsConnector.BeaconDataWrapper
import org.threeten.bp.Instant
import timber.log.Timber

class BeaconProximityEvent(campaign: Campaign?, callback: IBeaconProximityCallback?, val beaconDataWrapper: BeaconDataWrapper) : DefaultProximityEvent(campaign, callback) {
    constructor(callback: IBeaconProximityCallback?, beaconDataWrapper: BeaconDataWrapper) : this(null, callback, beaconDataWrapper)

    init {
        floor = beaconDataWrapper.getFloor().toInt()
    }

    /**
     * Inclusive, so a distance equal to the range counts as inside.
     */
    private fun isWithinRange(dist: Double) = dist <= beaconDataWrapper.proximityRange

    override fun isWithinArea(pos: LatLong)
            = isWithinRange(LatLongUtils.distance(beaconDataWrapper.latlong, pos))

    override fun noBeaconRanged() {
        // With nothing ranged, an exit trigger is scheduled after the campaign's shortest exit
        // timeout.
        campaign?.let { it.schedule(it.shortestExitTimeout, { trigger(false) }, false) }
    }

    override fun onNewBeacon(beacon: Beacon, currentFloor: Int) {
        campaign?.apply {
            val now = Instant.now()
            // The floor test applies only when checkFloor is set. For example, with range 5.0 and
            // a smoothed distance of 4.2 on another floor, the beacon counts as in the area only
            // when checkFloor is false.
            val isInArea = (floor == currentFloor || !checkFloor) && isWithinRange(beacon.distanceSmoothed)
            // The campaign decides whether this state change matters at this moment, and if it
            // does, the trigger is scheduled with no delay.
            if (isActive(now, isInArea)) {
                schedule(0, {
                    Timber.i("Triggering proximity %s event for campaign %d at distance: %f", if (isInArea) "enter" else "exit", id, beacon.distanceSmoothed)
                    trigger(isInArea)
                }, isInArea)
            }
        }
    }

}
