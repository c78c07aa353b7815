/*
 * Holds one room as decoded from a response: identifiers, floor, display colours, a required
 * connected tag, and optional links and content settings.
 */
package com.dratetro.locationsharing.model.asset.responses

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when a key is absent, unless the Json configuration
 * treats missing nullable keys as null.
 */
@Serializable
data class Room(
    val roomId: Int,
    val buildingId: Int,
    val floor: Int,
    val roomName: String?,
    val color: String?,
    val bgColor: String?,
    val textColor: String?,
    val connectedTag: String,
    val roomHandle: String?,
    val roomUri: String?,
    val imageUri: String?,
    val panoramaUri: String?,
    val panoramaThumbUri: String?,
    val contentMode: Int?,
    val externalIdentifier: String?,
)
