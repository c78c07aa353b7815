/*
 * Lists the optional conditions attached to a campaign: enter and exit cooldowns, a temperature
 * range, a tag ID and weather types.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.google.gson.annotations.SerializedName
import org.threeten.bp.Duration

@Keep
data class Constraint(
    @SerializedName("cooldown_enter")
    val cooldownEnter: Duration? = null,
    @SerializedName("cooldown_exit")
    val cooldownExit: Duration? = null,
    @SerializedName("temp_min")
    val temperatureMinimal: Double? = null,
    @SerializedName("temp_max")
    val temperatureMaximal: Double? = null,
    @SerializedName("tag_id")
    val tagID: String? = null,
    val weather: List<Tables.Campaign.Constraint.Weather.Type> = listOf()
)
