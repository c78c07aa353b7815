/*
 * Sealed serializable base requiring each subtype to expose latitude and longitude.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
sealed class Coordinates {
    abstract val latitude: Double
    abstract val longitude: Double
}
