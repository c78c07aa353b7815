package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.LocationSharing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
abstract class JsonSerializable() {

  abstract val methodName: String
  abstract val asJsonString: Map<*, *>
  abstract val asJsCompatibleJsonString: JsonElement

  /**
   * Both values are read from the global configuration when each instance is created.
   */
  val sharedSecret: String = LocationSharing.configuration.apiClient.getSharedSecret()
  val userToken: String = LocationSharing.configuration.apiClient.getUserToken()
}
