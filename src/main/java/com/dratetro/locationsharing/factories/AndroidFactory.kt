/*
 * Routes a JSON object to the share or subscription factory by its "type" string; any other type,
 * a missing type, or null input yields null.
 */
package com.dratetro.locationsharing.factories

import com.dratetro.locationsharing.model.Properties
import com.google.gson.JsonObject

class AndroidFactory {
  fun Create(properties: JsonObject?): Properties? {
    val type = properties?.get("type")?.asString

    if (properties != null && type == "share") return AndroidShareFactory().Create(properties)
    if (properties != null && type == "subscription")
      return AndroidSubscriptionFactory().Create(properties)

    return null
  }
}
