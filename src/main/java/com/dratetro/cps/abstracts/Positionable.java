/*
 * Base for serializable positioned objects ordered by getDistance in ascending order using
 * Double.compare. Any instance compares greater than null.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.cps.helper.LatLong;

import java.io.Serializable;

public abstract class Positionable implements Serializable, Comparable<Positionable>{

	@Override
	public int compareTo(Positionable another) {
		if (another == null) {
			return 1;
		}
		
		return Double.compare(this.getDistance(), another.getDistance());
	}

	public abstract double getDistance();

	public abstract Integer getFloor();
	public abstract double getHeight();
	public abstract LatLong getLatLong();
	public abstract String getUniqueIdentifier();
	
	
}
