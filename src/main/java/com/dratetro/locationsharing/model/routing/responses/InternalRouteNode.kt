/*
 * Serializable record of one route point: id, coordinates, floor and distance, with optional
 * angle, transition, landmark and flavor details.
 */
package com.dratetro.locationsharing.model.routing.responses

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be absent when decoding; the others are required.
 */
@Serializable
data class InternalRouteNode(
    val node_id: Int,
    val lat: Double,
    val lon: Double,
    val floor: Int,
    val angle: Double? = null,
    val distance: Double,
    val transitionType: String? = null,
    val landmark: ILandmark? = null,
    val notFlavorConform: Boolean? = null,
)
