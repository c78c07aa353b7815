/*
 * Compares positions and computes the differences between them, using only each object's current
 * LatLong from the smelter base class. The three diff methods and compareTo each read this
 * object's position and the other object's position. They then pass the work to the matching
 * LatLong method, so every difference and ordering follows LatLong's rules.
 */
package com.dratetro.cps.core;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.abstracts.APositionSmelter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsPluginConnector;

/**A position that can be compared with and diffed against
 * another {@link DevicePosition} via its {@link LatLong}.*/
public class DevicePosition extends APositionSmelter implements Comparable<DevicePosition> {

	public DevicePosition(LatLong currentPosition, ACpsPlugin plugin,
			ICpsPluginConnector pluginConnector) {
		super(currentPosition, plugin, pluginConnector);
	}


	@Override
	public LatLong getDiff(DevicePosition lastPos) {
		// lastPos and both current positions must be non-null, otherwise the method calls here
		// throw a NullPointerException.
		LatLong currentPos = this.getCurrentPosition();
		LatLong compPos = lastPos.getCurrentPosition();
		return currentPos.diffTo(compPos);
	}

	@Override
	public double getLatitudeDiff(DevicePosition lastPos) {
		LatLong currentPos = this.getCurrentPosition();
		LatLong compPos = lastPos.getCurrentPosition();
		return currentPos.diffLatTo(compPos);
	}
	
	@Override
	public double getLongitudeDiff(DevicePosition lastPos) {
		LatLong currentPos = this.getCurrentPosition();
		LatLong compPos = lastPos.getCurrentPosition();
		return currentPos.diffLonTo(compPos);
	}

	@Override
	public int compareTo(DevicePosition other) {
		// The sort order is exactly LatLong's order, so two instances with equal positions compare
		// as 0.
		return this.getCurrentPosition().compareTo(other.getCurrentPosition());
	}
}
