/*
 * Represents a circular area around a fixed point, tied to a campaign and a floor. On each
 * position update, onNewPosition decides whether the device is inside and reports the event to the
 * callback. When the campaign is active for that result, it schedules trigger with it through the
 * campaign.
 */
package com.dratetro.cps.proximity;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.abstracts.DefaultProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;

import org.threeten.bp.Instant;

public class AreaProximityEvent extends DefaultProximityEvent{
    private LatLong position;
    private double radius;

    public AreaProximityEvent(Campaign campaign, IBeaconProximityCallback eventCallback, double latitude, double longitude, double radius, int floor){
        super(campaign, eventCallback);
        this.position = new LatLong(latitude,longitude);
        this.radius = radius;
        this.setFloor(floor);
    }

    private void triggerScheduled(boolean within){
        this.trigger(within);
    }

    public LatLong getPosition() {
        return position;
    }

    @Override
    protected boolean isWithinArea(LatLong current_position) {
        // The boundary is inclusive, so a distance exactly equal to radius counts as inside;
        // radius is compared in whatever unit LatLongUtils.distance returns.
        return this.radius >= LatLongUtils.distance(this.position, current_position);
    }

    @Override
    public void onNewPosition(LatLong current_pos, int floor) {
        if(this.campaign != null){
            Instant now = Instant.now();
            // The floor must match unless floor checking is off; for example, event floor 2,
            // reported floor 3 and checking on gives false before any distance is measured.
            final boolean within = (this.getFloor() == floor || !this.getCheckFloor()) && this.isWithinArea(current_pos);
            this.callback.onNewPosition(this);
            if(this.campaign.isActive(now,within))
                this.campaign.schedule(0L, () -> triggerScheduled(within), within);
        }
    }
}
