/*
 * Represents a polygon-shaped area on a given floor, tied to a campaign. Position updates go
 * through onNewPosition, which combines the floor rule with a point-in-polygon test from
 * LatLongUtils and reports the event to the callback. It then schedules trigger through the
 * campaign when the campaign is active for that result. The two constructors take the polygon
 * either as LatLong points or as numeric pairs.
 */
package com.dratetro.cps.proximity;

import android.util.Pair;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.abstracts.DefaultProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;

import org.threeten.bp.Instant;

public class GeofenceProximityEvent extends DefaultProximityEvent{
    /**
     * The first constructor stores the array it is given, so later changes the caller makes to
     * that array change the tested shape.
     */
    private final LatLong[] polygon;

    public GeofenceProximityEvent(Campaign campaign, IBeaconProximityCallback eventCallback, LatLong[] polygon, int floor) {
        super(campaign, eventCallback);
        this.polygon = polygon;
        this.setFloor(floor);
    }

    private void triggerScheduled(boolean within){
        this.trigger(within);
    }

    @Override
    protected boolean isWithinArea(LatLong current_position) {
        return LatLongUtils.hittestPolygon(this.polygon, current_position);
    }

    @Override
    public void onNewPosition(LatLong current_pos, int floor) {
        if(this.campaign != null){
            Instant now = Instant.now();
            final boolean within = (this.getFloor() == floor || !this.getCheckFloor()) && this.isWithinArea(current_pos);
            this.callback.onNewPosition(this);
            if(this.campaign.isActive(now, within))
                this.campaign.schedule(0L, ()->triggerScheduled(within),within);
        }
    }

    public GeofenceProximityEvent(Campaign campaign, IBeaconProximityCallback eventCallback, Pair<Double,Double>[] polygon, int floor) {
        super(campaign, eventCallback);
        LatLong[] latLongs = new LatLong[polygon.length];
        for(int i = 0; i < polygon.length;i++){
            // Each pair's first value is read as latitude and its second as longitude, and the
            // points keep their array order.
            latLongs[i] = new LatLong(polygon[i].first,polygon[i].second);
        }
        this.polygon = latLongs;
        this.setFloor(floor);
    }
}
