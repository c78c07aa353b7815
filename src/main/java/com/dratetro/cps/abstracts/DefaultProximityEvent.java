package com.dratetro.cps.abstracts;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ProximityEventData;

/**
 * This class is simply there to have an base implementation of an IProximityEvent.
 * It implements every method withOUT doing anything.
 * If you need an IProximityEvent but don't need to execute any code on trigger, in entering/exiting an area,
 * just use this class!
 */
public abstract class DefaultProximityEvent extends AProximityEvent<ProximityEventData<?,?>> {
	/**
	 * Null until setEventData is called.
	 */
	private ProximityEventData<?,?> eventData;

	public DefaultProximityEvent(Campaign campaign, IBeaconProximityCallback callback) {
		super(campaign,callback);
	}
	@Override
	public ProximityEventData<?, ?> getEventData() {
		return eventData;
	}

	public void setEventData(ProximityEventData<?, ?> data) {
		eventData = data;
	}

	/**
	 * These hooks do nothing. isWithinArea stays abstract, so subclasses still implement it.
	 */
	@Override
	public void onNewBeacon(Beacon device, int thisFloor) {
	}

	@Override
	public void onNewPosition(LatLong currentPosition, int currentFloor) {
	}

	@Override
	public void noBeaconRanged() {
	}
}
