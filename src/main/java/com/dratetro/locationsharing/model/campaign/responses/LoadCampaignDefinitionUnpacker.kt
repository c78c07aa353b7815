/*
 * Decoded campaign-definitions response with a nullable success flag and body.
 */
package com.dratetro.locationsharing.model.campaign.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
data class LoadCampaignDefinitionUnpacker(
	val success: Boolean?,
	val response: LoadCampaignDefinitionsBody?,
) : ResponseModel {
	/**
	 * Only an explicit true succeeds, so null counts as failure.
	 */
	override fun isSuccessful(): Boolean = success == true
}
