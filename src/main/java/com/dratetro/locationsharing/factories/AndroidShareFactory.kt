/*
 * Builds share properties from JSON, with the expiry set relative to the current time.
 */
package com.dratetro.locationsharing.factories

import com.dratetro.locationsharing.model.ShareProperties
import com.google.gson.JsonObject

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

class AndroidShareFactory {
  fun Create(properties: JsonObject): ShareProperties {
    val now = Clock.System.now()

    // alias and validForMinutes must be present or the call throws, while the other three keys
    // become null when absent; e.g. 30 minutes read at 12:00 expires at 12:30.
    val p =
        ShareProperties(
            properties.get("alias").asString,
            now.plus(properties.get("validForMinutes").asInt, DateTimeUnit.MINUTE),
            properties["buildingId"]?.asInt,
            properties["floor"]?.asInt,
            properties["forceRecreate"]?.asBoolean
        )
    return p
  }
}
