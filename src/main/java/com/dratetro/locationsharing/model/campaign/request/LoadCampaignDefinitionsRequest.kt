/*
 * Builds the LoadCampaignDefinitions parameters as an ordered string map, which also backs the
 * JSON object form.
 */
package com.dratetro.locationsharing.model.campaign.request

import com.dratetro.locationsharing.model.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class LoadCampaignDefinitionsRequest(
	val guideID: Int,
	val startDate: String? = null,
	val endDate: String? = null,
) : JsonSerializable() {
	/**
	 * Null dates become JSON null primitives rather than being dropped.
	 */
	override fun getAsJsCompatibleJsonString(): JsonElement = JsonObject(
		getAsJsonString().mapValues { JsonPrimitive(it.value) }
	)

	/**
	 * linkedMapOf keeps the key order, and guideID is sent under building_id, so 12 becomes "12".
	 */
	override fun getAsJsonString(): Map<String, String?> = linkedMapOf(
		"building_id" to guideID.toString(),
		"startDate" to startDate,
		"endDate" to endDate,
	)

	override fun getMethodName(): String = "LoadCampaignDefinitions"
}
