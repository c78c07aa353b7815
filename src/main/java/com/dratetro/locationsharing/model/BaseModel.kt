/*
 * Builds one API request body from credentials read from the global configuration at construction,
 * plus indexed method entries added through addApiMethod, which toJsonString then serializes.
 */
package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.json.Json

open class BaseModel(val strict: Boolean) {
  var map = hashMapOf<String, Any>()

  val userToken = LocationSharing.configuration.apiClient.apiUserToken
  val apiKey = LocationSharing.configuration.apiClient.apiKey
  val v = LocationSharing.configuration.apiClient.apiVersion
  var functions: String? = ""

  open fun addApiMethod(method: JsonSerializable) {
    // Names are joined with commas, so adding a then b gives "a,b".
    functions += if (functions == "") method.getMethodName() else ",${method.getMethodName()}"
    // Keys follow the insertion count: "0", "1", and so on.
    map[map.size.toString()] = method.getAsJsonString()
  }

  fun addApiMethods(methods: Array<JsonSerializable>) {
    methods.forEach { addApiMethod(it) }
  }

  open fun fromString(): Any {
    TODO("not implemented")
  }

  open fun toJsonString(): String {
    // The linked map puts the fixed fields first in the output; a null token or null functions is
    // left out.
    var map: HashMap<String, Any> = linkedMapOf()

    map["strict"] = strict
    map["apiKey"] = apiKey
    map["v"] = v
    userToken?.let { map["userToken"] = it }
    functions?.let { map["functions"] = it }
    this.map.forEach { map[it.key] = it.value }

    return Json().stringify(map)
  }
}
