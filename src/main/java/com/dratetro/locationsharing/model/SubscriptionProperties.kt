/*
 * Describes a subscription by alias, serialized with the type name "SubscriptionProperty" as a
 * Properties subtype; getAsset defaults to false and locationType to ASSET.
 */
package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.subscription.Subscription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SubscriptionProperty")
data class SubscriptionProperties(
    val alias: String,
    val getAsset: Boolean = false,
    val locationType: Subscription.LocationType = Subscription.LocationType.ASSET,
): Properties()
