/*
 * Sealed, serializable base that extends floor-aware locations with bearing and inaccuracy values.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
sealed class Positions : Locations() {
	abstract val bearing: Double
	abstract val inaccuracy: Double
}
