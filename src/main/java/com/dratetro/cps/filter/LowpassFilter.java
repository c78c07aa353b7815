/*
 * Linear blend between two values or positions, applied per coordinate.
 */
package com.dratetro.cps.filter;

import com.dratetro.cps.helper.LatLong;

public class LowpassFilter {

	public static double lowpassFilter(double A, double B, double a)
	{
		// a = 0 gives A, 1 gives B; A=10, B=20, a=0.25 gives 12.5.
		return A + a * (B - A);
	}

	public static LatLong lowpassFilter(LatLong latLongA, LatLong latLongB, double a)
	{
		double latOut = lowpassFilter(latLongA.latitude, latLongB.latitude, a);
		double lonOut = lowpassFilter(latLongA.longitude, latLongB.longitude, a);
		
		return new LatLong(latOut, lonOut);		
	}
}
