/*
 * Models three kinds of campaign realm: a time trigger, a floor area with its perimeter, and a
 * beacon. Because Realm is sealed, a when over it can cover every case without an else branch.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetTime

@Keep
sealed class Realm {

    /**
     * triggerTime falls back to startTime when the constructor omits it.
     */
    @Keep
    data class Time(
            val triggerID: Int,
            val frequency: Tables.Campaign.Realm.Time.Frequency,
            val startTime: OffsetTime,
            val triggerTime: OffsetTime = startTime,
            val activeRadius: Double?,
            val subscribed: Boolean = false
    ) : Realm()

    /**
     * Gson maps perimeter to the JSON key position.
     */
    @Keep
    data class Area(
            val floor: Int,
            @SerializedName("position") val perimeter: List<Backend.LatLong>
    ) : Realm()

    @Keep
    data class Beacon(
            val uuid: String,
            val major: Long,
            val minor: Long,
            val range: Double
    ) : Realm()
}
