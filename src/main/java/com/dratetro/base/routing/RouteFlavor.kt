/*
 * Serializable description of a route variant; every field has a default, so an empty object
 * decodes to id 0 named "Standard".
 */
package com.dratetro.base.routing

import kotlinx.serialization.Serializable

@Serializable
data class RouteFlavor(
    val id: Int = 0,
    val name: String = "Standard",
    val description: String? = null,
)
