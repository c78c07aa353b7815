/*
 * Deserializes a weather response whose list may arrive under its own name or either of two
 * alternate JSON keys.
 */
package com.dratetro.locationsharing.model.weather.response

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class WeatherUnpacker(
	@JsonNames("GetCurrentWeather", "GetCurrentWeatherForBuilding") val weathers: List<Weather?>?
) : UnifiedResponseModel {

	/**
	 * An empty list still counts as success; only a missing or null list fails.
	 */
	override fun isSuccessful() = weathers != null
}
