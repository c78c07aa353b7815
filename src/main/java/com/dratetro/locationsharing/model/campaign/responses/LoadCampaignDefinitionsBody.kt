/*
 * Describes a response body whose LoadCampaignDefinitions JSON key holds a nullable list of lists
 * of Campaign values.
 */
package com.dratetro.locationsharing.model.campaign.responses

import com.dratetro.base.data.Campaign
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoadCampaignDefinitionsBody(
    @SerialName("LoadCampaignDefinitions") val LoadCampaignDefinitions: List<List<Campaign>>?
)
