/*
 * Decoded reply to a shared-location request, built by kotlinx.serialization with custom
 * serializers for its timestamp and account.
 */
package com.dratetro.locationsharing.model.responses

import com.dratetro.base.data.GuideLocation
import com.dratetro.locationsharing.model.asset.responses.Asset
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a reply that lacks any key still decodes.
 */
@Serializable
data class RequestSharedLocationResponse(
    val remainingMinutes: Int? = null,
    @Serializable(InstantIso8601Serializer::class)
    val lastUpdate: Instant? = null,
    @Serializable(AccountSerializer::class)
    val account: AccountResponse? = null,
    val location: GuideLocation? = null,
    val asset: Asset? = null,
)
