/*
 * Base for API method descriptors that report a method name and two JSON forms; each instance
 * copies the shared secret and user token from the global configuration when built.
 */
package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.LocationSharing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
abstract class JsonSerializable() {

  abstract fun getMethodName(): String
  abstract fun getAsJsonString(): Map<*, *>
  abstract fun getAsJsCompatibleJsonString(): JsonElement

  val sharedSecret: String = LocationSharing.configuration.apiClient.sharedSecret
  val userToken: String = LocationSharing.configuration.apiClient.userToken
}
