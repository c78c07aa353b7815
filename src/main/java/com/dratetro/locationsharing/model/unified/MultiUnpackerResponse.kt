/*
 * Holds a success flag together with a response given as a JSON array.
 */
package com.dratetro.locationsharing.model.unified

import kotlinx.serialization.json.JsonArray

data class MultiUnpackerResponse(
    val success:Boolean,
    val response: JsonArray
)
