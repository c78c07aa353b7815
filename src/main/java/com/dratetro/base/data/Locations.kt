/*
 * Sealed, serializable base that adds a required floor number to coordinates.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
sealed class Locations : Coordinates() {
	abstract val floor: Int
}
