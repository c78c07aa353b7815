/*
 * Groups a region briefing, tied to a guide, with details that pair that briefing with the
 * region's vertices.
 */
package com.dratetro.app.android.dratetro.base.data

import com.google.gson.annotations.SerializedName

abstract class Region {

    /**
     * Gson reads name and id from the keys regionName and regionId.
     */
    data class Briefing(
            val guideID: Int,
            @SerializedName("regionName") val name: String,
            @SerializedName("regionId") val id: Int,
            val active: Boolean
    )

    data class Details(
            val briefing: Briefing,
            val vertices: Collection<Backend.LatLong>
    )
}
