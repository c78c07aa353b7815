/*
 * Holds one campaign read from the backend's JSON. The @SerializedName keys map backend names such
 * as date_start and config onto these fields, and the config object becomes a nested Constraint.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import org.threeten.bp.Instant

data class CampaignDetails(
    val id: Int,
    val name: String,
    @SerializedName("config")
    val constraints: Constraint,
    @SerializedName("content_type")
    val contentType: String,
    val content: String? = null,
    @SerializedName("image")
    val imageUri: String? = null,
    @SerializedName("audio_uri")
    val audioUri: String? = null,
    @SerializedName("panorama_uri")
    val panoramaUri: String? = null,
    @SerializedName("date_start")
    val validFrom: Instant? = null,
    @SerializedName("date_end")
    val validTo: Instant? = null
) : BackendFunctionResult {
    companion object {
        /**
         * Copies the settings of the shared Campaign2.gson, adds an Instant adapter that passes
         * each date string to Instants.parse, and builds a new Gson on every call, so the shared
         * instance is left unchanged. Inside the adapter, json is the single date element, not the
         * whole campaign.
         */
        fun fromJson(json: JsonElement): CampaignDetails =
            Campaign2.gson.newBuilder()
                .registerTypeAdapter(Instant::class.java, JsonDeserializer { json, _, _ ->
                    Instants.parse(json.asString)
                }).create().fromJson(json, CampaignDetails::class.java)
    }
}
