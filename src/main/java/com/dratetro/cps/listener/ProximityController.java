/*
 * Dispatches position and beacon updates to a list of registered proximity events. It owns a
 * PositionController and is that controller's callback, so non-forced position changes reach every
 * event together with the last floor received through onFloorChanged. Beacon maps given to
 * updateEventsByBeaconDistance are matched against each beacon event by UUID, major and minor. The
 * beaconEventRegistered flag, kept in step on register and unregister, and the beacon update
 * timestamp together decide in isBeaconDataUpdateable when new beacon data is wanted.
 */
package com.dratetro.cps.listener;

import com.dratetro.cps.Cps;
import com.dratetro.cps.abstracts.AProximityController;
import com.dratetro.cps.abstracts.AProximityEvent;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.bluetooth.Positioner;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.proximity.BeaconProximityEvent;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityController extends AProximityController implements IOnPositionCallback {
    PositionController positionController;
    /**
     * Copy-on-write so events can be iterated while others are added or removed; every entry must
     * be an AProximityEvent, because registration and dispatch cast to it.
     */
    CopyOnWriteArrayList<IProximityEvent> proximityEvents = new CopyOnWriteArrayList<IProximityEvent>();
    /**
     * Floor passed to events with each position and beacon; 0 until onFloorChanged is called.
     */
    private int currentFloor = 0;
    private long lastUpdatedBeaconData = 0;

    private Cps.UpdateSpeed updateSpeed = Cps.UpdateSpeed.SLOW;

    private boolean beaconEventRegistered = false;

    public ProximityController() {
        super();
        this.positionController = new PositionController();
        this.positionController.setUpdateSpeed(this.updateSpeed);
        this.positionController.setOnPositionCallback(this);
    }

    public PositionController getPositionController() {
        return this.positionController;
    }

    // onPositionChanged callback
    @Override
    public void positionChanged(LatLong position, double bearing, double accuracy, PositionType positionType) {
        // Forced positions are not passed on to the events.
        if (positionType != PositionType.IS_FORCED_POSITION) {

            for (IProximityEvent proximityEvent : this.proximityEvents) {
                ((AProximityEvent) proximityEvent).onNewPosition(position, this.currentFloor);
            }

        }
    }

    @Override
    public void bearingChanged(double bearing) {
        // ignore
    }

    @Override
    public void relativeHeightChanged(double height) {
        // ignore
    }

    /**
     * Casts to AProximityEvent, so any other IProximityEvent implementation throws
     * ClassCastException here; the event gets its back-reference to this controller before it is
     * added.
     */
    public void registerProximityEvent(IProximityEvent proximityEvent) {

        if (proximityEvent instanceof BeaconProximityEvent) {
            this.beaconEventRegistered = true;
        }

        ((AProximityEvent) proximityEvent).setProximityController(this);

        this.proximityEvents.add(proximityEvent);
    }

    public void unregisterProximityEvent(IProximityEvent proximityEvent) {
        this.proximityEvents.remove(proximityEvent);

        this.beaconEventRegistered = this.hasBeaconProximityEvent();
    }

    private boolean hasBeaconProximityEvent() {
        for (IProximityEvent proximityEvent : this.proximityEvents) {
            if (proximityEvent instanceof BeaconProximityEvent) {
                this.beaconEventRegistered = true;
                return true;
            }
        }
        return false;
    }

    public void unregisterProximityEventByIdentifier(int identifier) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop throws no
        // ConcurrentModificationException and every event with the identifier is removed.
        for (IProximityEvent proximityEvent : this.proximityEvents) {
            if (proximityEvent.getIdentifier() == identifier) {
                this.proximityEvents.remove(proximityEvent);
            }
        }
        this.beaconEventRegistered = this.hasBeaconProximityEvent();
    }

    public void unregisterAllProximityEvents() {
        this.proximityEvents.clear();
        this.beaconEventRegistered = false;
    }

    public void updateEventsByBeaconDistance(Map<String, Beacon> beacons) {
        for (IProximityEvent _proximityEvent : this.proximityEvents) {
            if (_proximityEvent instanceof BeaconProximityEvent) {
                BeaconProximityEvent proximityEvent = (BeaconProximityEvent) _proximityEvent;

                ICpsConnector.BeaconDataWrapper beaconDataWrapper = proximityEvent.getBeaconDataWrapper();

                boolean atLeastOne = false;

                // Each beacon matching the event's UUID (ignoring case), major and minor that
                // passes the candidate check is considered; the flag ends up reflecting the last
                // such beacon, since a stale one sets it back to false.
                for (Beacon beacon : beacons.values()) {
                    if (beaconDataWrapper.getUuid().equalsIgnoreCase(beacon.getUuid())
                            && beaconDataWrapper.getMajor() == beacon.getMajor()
                            && beaconDataWrapper.getMinor() == beacon.getMinor()) {

                        if (!Positioner.isBeaconACandidate(beacon, true, true)) {
                            continue;
                        }

                        // a matching beacon that is too old resets the result
                        if (System.currentTimeMillis() - proximityEvent.getCooldownTime() > beacon.getLastSeen()) {
                            // Example: with a cooldown of 5000 ms, a beacon last seen 7000 ms ago
                            // is stale, because now minus 5000 is later than its lastSeen.
                            atLeastOne = false;
                            continue;
                        }

                        atLeastOne = true;

                        proximityEvent.onNewBeacon(beacon, this.currentFloor);
                    }
                }

                // Also reached when the map is empty or no matching beacon passed the checks.
                if (!atLeastOne) {
                    proximityEvent.noBeaconRanged();
                }
            }
            // Runs once per registered event of any type, so the timestamp is refreshed only when
            // at least one event is registered.
            updatedBeaconData();
        }
    }

    @Override
    public void onFloorChanged(int newFloorLevel) {
        this.currentFloor = newFloorLevel;
    }

    @Override
    public void onDebuggableObject(IDebuggable debuggable) {

    }

    public long getLastUpdatedBeaconData() {
        return this.lastUpdatedBeaconData;
    }

    public void updatedBeaconData() {
        this.lastUpdatedBeaconData = System.currentTimeMillis();
    }

    /**
     * Keeps the owned PositionController on the same speed.
     */
    public void setUpdateSpeed(Cps.UpdateSpeed updateSpeed) {
        this.positionController.setUpdateSpeed(updateSpeed);
        this.updateSpeed = updateSpeed;
    }


    @Override
    public boolean equals(Object obj) {
        return this.hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        return 17 * 31 + System.identityHashCode(this);
    }

    public Cps.UpdateSpeed getUpdateSpeed() {
        return this.updateSpeed;
    }

    public boolean isBeaconDataUpdateable() {
        // True only when a beacon event is registered and more than the speed's interval has
        // passed since the last beacon update, the interval being compared with a millisecond
        // difference.
        return this.beaconEventRegistered && System.currentTimeMillis() - this.getLastUpdatedBeaconData() > Cps.UpdateSpeed.getInterval(this.getUpdateSpeed());
    }
}
