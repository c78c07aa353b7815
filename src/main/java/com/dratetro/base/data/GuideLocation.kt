/*
 * A serializable point with latitude, longitude and floor, optionally linked to a guide.
 */
package com.dratetro.base.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class GuideLocation(
    @JsonNames("lat")
    override val latitude: Double,
    @JsonNames("lon")
    override val longitude: Double,
    override val floor: Int,
    @SerialName("building_id")
    val guideID: Int? = null,
    @SerialName("root_tag")
    val rootTag: String? = null
) : Locations() {

    /**
     * Copies coordinates and floor from any Locations, attaching optional guide links.
     */
    constructor(
        location: Locations,
        guideID: Int? = null,
        rootTag: String? = null
    ) : this(location.latitude, location.longitude, location.floor, guideID, rootTag)
}
