/*
 * Answers lookups over a fixed array of beacon records: finding one by uuid, major and minor,
 * listing the distinct uuids, and giving the lowest and highest floor, which one pass computes on
 * first request and the two fields then cache.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.interfaces.ICpsConnector;

import java.util.ArrayList;

public class BeaconDataHelper {
	private final ICpsConnector.BeaconDataWrapper[] beacons;
	
	Integer maxFloor = null;
	Integer minFloor = null;

	public BeaconDataHelper(ICpsConnector.BeaconDataWrapper[] data) {
		this.beacons = data;
	}

	private void computeFloorRange() {
		for(ICpsConnector.BeaconDataWrapper b : beacons) {
			if (maxFloor == null && minFloor == null) {
				maxFloor = minFloor = b.getFloor();
			}
			if (b.getFloor() > maxFloor) {
				maxFloor = b.getFloor();
			}
			if (b.getFloor() < minFloor) {
				minFloor = b.getFloor();
			}
		}
	}

	public ICpsConnector.BeaconDataWrapper getBeacon(String uuid, int major, int minor) {
		for(ICpsConnector.BeaconDataWrapper b : beacons) {
			// The uuid match ignores case, major and minor must match exactly, and the first match
			// in array order is returned.
			if (b.getUuid().toLowerCase().equals(uuid.toLowerCase()) && b.getMajor() == major && b.getMinor() == minor)
				return b;
		}
		return null;
	}
	
	public int getMaxFloor() {
		if (maxFloor == null) {
			computeFloorRange();
		}
		return maxFloor;
	}

	public int getMinFloor() {
		if (minFloor == null) {
			computeFloorRange();
		}
		return minFloor;
	}

	public ArrayList<String> getUUIDList() {
		ArrayList<String> ret = new ArrayList<String>();
		for(ICpsConnector.BeaconDataWrapper b : beacons) {
			// Keeps first-seen order; unlike getBeacon, this check is case sensitive, so uuids
			// differing only in case are both listed.
			if (!ret.contains(b.getUuid())) {
				ret.add(b.getUuid());
			}
		}
		return ret;
	}
}
