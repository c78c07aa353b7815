/*
 * Holds a guide's identity and text, plus a serializable configuration whose fields take defaults
 * when absent.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

data class Guide(
    val id: Int,
    val rootTag: String,
    val name: String,
    val description: String?
) {

    @Serializable
    data class Configuration(
        val routeStickiness: Double = 5.0,
        val roundedRoomImages: Boolean = true
    )

}
