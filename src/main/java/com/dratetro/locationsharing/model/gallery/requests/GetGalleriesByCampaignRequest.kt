/*
 * Builds the GetGalleriesByCampaign request, mapping the IDs to the server's snake_case keys as
 * integers and turning that map into a JSON object.
 */
package com.dratetro.locationsharing.model.gallery.requests

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class GetGalleriesByCampaignRequest(
    val guideID: Int,
    val campaignID: Int,
    val galleryID: Int? = null
) : JsonSerializable() {
    override fun getAsJsonString(): Map<String, Int> {
        return linkedMapOf(
            "building_id" to guideID,
            "campaign_id" to campaignID,
            "withContents" to ((galleryID != null).compareTo(false)),
            "gallery_id" to (galleryID ?: 0),
        )
    }

    override fun getMethodName(): String = "GetGalleriesByCampaign"

    override fun getAsJsCompatibleJsonString(): JsonElement {
        return JsonObject(getAsJsonString().mapValues { JsonPrimitive(it.value) })
    }
}
