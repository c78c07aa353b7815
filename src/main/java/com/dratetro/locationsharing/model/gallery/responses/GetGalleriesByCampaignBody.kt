/*
 * Decodes a response whose "GetGalleriesByCampaign" key holds a nullable list of nullable gallery
 * lists, supplying it as the galleries member that GetGalleriesUnpacker declares.
 */
package com.dratetro.locationsharing.model.gallery.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetGalleriesByCampaignBody(
    @SerialName("GetGalleriesByCampaign")
    override val galleries: List<List<Gallery>?>?
):GetGalleriesUnpacker()
