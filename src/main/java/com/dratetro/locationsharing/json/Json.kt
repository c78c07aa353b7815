/*
 * Serializes any object to a JSON string with a fresh Gson per call.
 */
package com.dratetro.locationsharing.json

import com.google.gson.Gson

class Json() {
  fun stringify(any: Any): String {
    val gson: Gson = Gson()
    return gson.toJson(any)
  }
}
