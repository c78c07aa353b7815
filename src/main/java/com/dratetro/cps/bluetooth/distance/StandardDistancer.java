/*
 * Converts a signal reading to a distance with a power law of the ratio between the reading and
 * the reference power, using either the default coefficients or ones the caller supplies.
 */
package com.dratetro.cps.bluetooth.distance;

public class StandardDistancer implements IBeaconDistance {

	private double scale = 0.89976;
	private double exponent = 7.7095;
	private double offset = 0.111;
	
	public StandardDistancer() {	}
	
	public StandardDistancer(double scale, double exponent, double offset) {
		this.scale = scale;
		this.exponent = exponent;
		this.offset = offset;
	}

	@Override
	public double getDistance(double power, int tx) {
		// Example with the defaults: when power equals tx the ratio is 1, so the result is 0.89976
		// + 0.111 = 1.01076. The division is done in double, so a tx of 0 gives infinity or NaN
		// rather than an exception.
		return scale* Math.pow(power/tx, exponent) + offset;
	}

}
