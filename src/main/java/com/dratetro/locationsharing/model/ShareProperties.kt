/*
 * Holds optional location-sharing settings, each nullable, serialized with the type name
 * "ShareProperty" as a Properties subtype.
 */
package com.dratetro.locationsharing.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ShareProperty")
data class ShareProperties(
    val alias: String?,
    val validTill: Instant?,
    val buildingId: Int?,
    val floor: Int?,
    val forceRecreate: Boolean?,
): Properties()
