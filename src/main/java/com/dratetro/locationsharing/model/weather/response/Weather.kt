/*
 * Models a weather payload decoded with kotlinx.serialization; every field is nullable with a null
 * default, so missing JSON keys decode without error. Units arrive as separate string fields next
 * to their readings, and the refresh time is decoded through a nullable Instant serializer.
 */
package com.dratetro.locationsharing.model.weather.response

import com.dratetro.base.InstantSerializer
import com.dratetro.base.data.Campaign
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Watch the renamed keys: "temperature" fills the unit string, while the current reading comes
 * from "temperature_current"; "pressure", "speed" and "distance" likewise hold units.
 */
@Serializable
data class Weather(
    @SerialName("status")
    val conditions: Campaign.Weather.Condition? = null,
    @SerialName("temperature_min")
    val temperatureMin: Double? = null,
    @SerialName("temperature_max")
    val temperatureMax: Double? = null,
    @SerialName("temperature_current")
    val temperature: Double? = null,
    @SerialName("temperature_feel")
    val temperatureFeel: Double? = null,
    @SerialName("temperature")
    val temperatureUnit: String? = null,
    @SerialName("air_pressure")
    val airPressure: Double? = null,
    @SerialName("pressure")
    val airPressureUnit: String? = null,
    val humidity: Double? = null,
    val rising: Double? = null,
    val visibility: Double? = null,
    @SerialName("wind_speed")
    val windSpeed: Double? = null,
    @SerialName("speed")
    val windSpeedUnit: String? = null,
    @SerialName("wind_chill")
    val windChill: Double? = null,
    @SerialName("wind_direction")
    val windDirection: Double? = null,
    @SerialName("last_refresh")
    @Serializable(with = InstantSerializer.Nullable::class)
    val updated: Instant? = null,
    @SerialName("distance")
    val distanceUnit: String? = null,
    val icon: Int? = null
) : UnifiedResponseModel {
    /**
     * Returns true unconditionally, so any decoded instance counts as successful, even one whose
     * fields are all null.
     */
    override fun isSuccessful(): Boolean =
        true
}
