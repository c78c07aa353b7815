package com.dratetro.cps.helper;

import com.dratetro.base.data.Locations;

import java.io.Serializable;

public class LatLong implements Comparable<LatLong>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The latitude used for this point
	 */
	public final double latitude;

	/**
	 * The longitude used for this point
	 */
	public final double longitude;
	
	/**
	 * Invalid coordinates make the validators throw IllegalArgumentException (see isCorrect); use
	 * the three-argument constructor to skip validation.
	 */
	public LatLong(double lat, double lon) {
		LatLongUtils.validateLatitude(lat);
		LatLongUtils.validateLongitude(lon);
		
		this.latitude = lat;
		this.longitude = lon;
	}

	public LatLong(double lat, double lon, boolean validate) {
		if (validate) {
			LatLongUtils.validateLatitude(lat);
			LatLongUtils.validateLongitude(lon);
		}
		
		this.latitude = lat;
		this.longitude = lon;
	}

	public LatLong(Locations r) {
		this(r.getLatitude(), r.getLongitude());
	}

	public double diffLatTo(LatLong point2) {
		return Utils.abs(this.latitude - point2.latitude);
	}

	public double diffLonTo(LatLong point2) {
		return Utils.abs(this.longitude - point2.longitude);
	}

	/**
	 * The absolute differences are wrapped in a LatLong without point validation, since they may
	 * exceed the point ranges. (48.1, 11.5) against (48.0, 11.7) gives roughly (0.1, 0.2).
	 */
	public LatLong diffTo(LatLong point2) {
		return new LatLong(diffLatTo(point2), diffLonTo(point2), false);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof LatLong)) return false;

		LatLong other = (LatLong) obj;
		// Comparing bit patterns keeps equals consistent with hashCode. It makes NaN equal NaN and
		// 0.0 differ from -0.0.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		long temp;
		int hash = 1;
		temp = Double.doubleToLongBits(latitude);
		hash = 31 * hash + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		hash = 31 * hash + (int) (temp ^ (temp >>> 32));
		return hash;
	}

	/**
	 * Checks whether the latitude and longitude are valid values.
	 */
	public boolean isCorrect() {
		try {
			LatLongUtils.validateLatitude(latitude);
			LatLongUtils.validateLongitude(longitude);
		} catch (IllegalArgumentException ex) {
			return false;
		}
		return true;
	}

	/**
	 * @return The latitude of this LatLong in radians
	 *         rad(lat)
	 */
	public double latitudeAsRadians() {
		return Utils.rad(latitude);
	}

	/**
	 * @return The longitude of this LatLong in radians
	 *         rad(lon)
	 */
	public double longitudeAsRadians() {
		return Utils.rad(longitude);
	}

	/**
	 * Returns the string representation of this latitude/longitude pair.
	 */
	@Override
	public String toString() {
		return "latitude=" + latitude
				+ ", longitude=" + longitude;
	}

	@Override
	public int compareTo(LatLong latLong) {
		if (this.longitude > latLong.longitude)
			return +1;
		if (this.longitude < latLong.longitude)
			return -1;

		if (this.latitude > latLong.latitude)
			return +1;
		if (this.latitude < latLong.latitude)
			return -1;

		return 0;
	}
}
