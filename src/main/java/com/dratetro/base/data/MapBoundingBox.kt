/*
 * Latitude/longitude rectangle that tests whether a location or coordinate lies inside it; a null
 * argument counts as outside.
 */
package com.dratetro.base.data

data class MapBoundingBox(
	val minLatitude: Double,
	val minLongitude: Double,
	val maxLatitude: Double,
	val maxLongitude: Double,
) {
	operator fun contains(location: Location?): Boolean =
		location != null && contains(location.latitude, location.longitude)

	operator fun contains(coordinate: Coordinates?): Boolean =
		coordinate != null && contains(coordinate.latitude, coordinate.longitude)

	/**
	 * Both ranges include their edges, so boundary points count as inside. If a minimum exceeds
	 * its maximum, that range is empty and every point fails.
	 */
	fun contains(latitude: Double, longitude: Double): Boolean =
		latitude in minLatitude..maxLatitude && longitude in minLongitude..maxLongitude
}
