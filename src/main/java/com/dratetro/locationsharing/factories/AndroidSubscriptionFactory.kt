/*
 * Builds subscription properties from JSON, reading only the alias; the other two arguments are
 * fixed at false and the asset location type.
 */
package com.dratetro.locationsharing.factories

import com.dratetro.locationsharing.model.SubscriptionProperties
import com.dratetro.locationsharing.subscription.Subscription
import com.google.gson.JsonObject

class AndroidSubscriptionFactory {
  fun Create(properties: JsonObject): SubscriptionProperties {
    val subscriptionProperties =
        SubscriptionProperties(
            properties.get("alias").asString,
            false,
            Subscription.LocationType.ASSET
        )

    return subscriptionProperties
  }
}
