/*
 * Deserializable model whose single boolean comes from the "UnshareLocation" key.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnshareLocationResponse(@SerialName(value = "UnshareLocation")
                                   val UnshareLocation: Boolean)
