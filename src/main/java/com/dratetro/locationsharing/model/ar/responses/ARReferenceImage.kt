/*
 * Holds one reference image record decoded by kotlinx.serialization, with its size, azimuth,
 * coordinates and creation time as plain values.
 */
package com.dratetro.locationsharing.model.ar.responses

import kotlinx.serialization.Serializable

@Serializable
data class ARReferenceImage(
    val id: Int,
    val filename: String,
    val file: String,
    val mimetype: String,
    val width: Double,
    val height: Double,
    val azimuth: Double,
    val lat: Double,
    val lon: Double,
    val created_on: String
)
