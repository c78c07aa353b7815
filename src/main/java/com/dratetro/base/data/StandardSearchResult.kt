/*
 * Describes one search result as kotlinx.serialization decodes it: a tag, an optional image, and
 * nested attributes holding identifiers and a map position with floor.
 */
package com.dratetro.base.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StandardSearchResult(val tag: String, val image: String?, val attributes: Attributes) {
    @Serializable
    data class Attributes(
        val id: String, @SerialName("parent_id") val parentID: String,
        @SerialName("building_id") val guideID: Int,
        @SerialName("group_id") val groupID: Int, @SerialName("node_id") val nodeID: Int,
        @SerialName("attributes") val features: Features
    ) {
        /**
         * Only name has a default, so only "displayname" may be missing from the input.
         */
        @Serializable
        data class Features(
            @SerialName("lat") val latitude: Double,
            @SerialName("lon") val longitude: Double, val floor: Int,
            @SerialName("displayname") val name: String? = null
        )
    }
}
