/*
 * Models a campaign read from JSON, along with the Gson setup that reads it. The companion's
 * fromJson overloads take text, a reader or a parsed tree and hand it to a Gson instance with
 * custom deserializers for booleans, times, durations, Strouble and the polymorphic Realm. The raw
 * location object is kept private. The public realm property resolves it against realmType and
 * rebuilds a time realm from the flat repeat, time and radius fields when needed.
 */
package com.dratetro.app.android.dratetro.base.data

import android.net.Uri
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.google.gson.Gson
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.io.Reader
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.OffsetTime
import org.threeten.bp.ZoneOffset

data class Campaign2 (
    @SerializedName(alternate = ["id"], value = "campaignId")
    val id: Int,
    @SerializedName("triggerId")
    val triggerID: Int? = null,
    @SerializedName(alternate = ["building_id"], value = "guideId")
    val guideID: Int? = null,
    val uri: String,
    val validFrom: Instant? = null,
    val validTo: Instant? = null,
    val eventData: EventData,
    @SerializedName("location")
    private val _realm: Realm?,
    @SerializedName("type")
    val realmType: Tables.Campaign.Realm.Type,
    @SerializedName("panorama_uri")
    val panoramaUri: String? = null,
    val constraints: Constraint,
    @SerializedName("repeat")
    val repetitionFrequency: Tables.Campaign.Realm.Time.Frequency? = if (_realm is Realm.Time) _realm.frequency else null,
    @SerializedName("time")
    val eventTime: OffsetTime? = if (_realm is Realm.Time) _realm.startTime else null,
    val triggerTime: OffsetTime? = if (_realm is Realm.Time) _realm.triggerTime else null,
    @SerializedName("radius")
    val activeRadius: Strouble? = if (_realm is Realm.Time) Strouble(_realm.activeRadius) else null,
    val updated: Instant?,
    @SerializedName("enabled")
    val subscribed: Boolean = if (realmType == Tables.Campaign.Realm.Type.TIME) (_realm as Realm.Time).subscribed else false,

    var images: Frontend.ImageResource? = null
) {

    /**
     * Resolves the effective realm. AREA and BEACON return the deserialized location as is, which
     * may be null. TIME returns a stored Realm.Time, otherwise it builds one. Then triggerID and
     * repetitionFrequency must be set or the !! throws, eventTime falls back to triggerTime and
     * then to 00:00 at UTC, and triggerTime falls back to 00:00 at UTC.
     */
    val realm: Realm?
        get() = when (realmType) {
            Tables.Campaign.Realm.Type.AREA -> _realm
            Tables.Campaign.Realm.Type.BEACON -> _realm
            Tables.Campaign.Realm.Type.TIME -> when (_realm) {
                is Realm.Time -> _realm
                else -> Realm.Time(
                    triggerID!!,
                    repetitionFrequency!!,
                    eventTime ?: triggerTime ?: OffsetTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC),
                    triggerTime ?: OffsetTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC),
                    activeRadius?.value
                )
            }
        }

    companion object {

        // A new Gson instance is built on every access
        internal val gson: Gson
            get() = with(Gson().newBuilder()) {
                // A number is read as true when non-zero; other values are read as booleans
                registerTypeAdapter(Boolean::class.javaPrimitiveType!!, JsonDeserializer<Boolean> { json, _, _ -> json?.asJsonPrimitive?.let { if (it.isNumber) it.asInt != 0 else it.asBoolean } ?: false })

                registerTypeAdapter(Boolean::class.javaPrimitiveType!!, JsonDeserializer<Boolean> { json, _, _ -> json?.asJsonPrimitive?.let { if (it.isNumber) it.asInt != 0 else it.asBoolean } ?: false })

                registerTypeAdapter(Uri::class.java, JsonDeserializer<Uri> { json, _, _ -> Uri.parse(json.asString) })
                // Timestamps are whole epoch seconds, so 1 becomes 1970-01-01T00:00:01Z.
                registerTypeAdapter(Instant::class.java, JsonDeserializer<Instant> { json, _, _ -> Instant.ofEpochSecond(json.asLong) })
                // Times are ISO offset text, for example "08:30+01:00".
                registerTypeAdapter(OffsetTime::class.java, JsonDeserializer<OffsetTime> { json, _, _ -> OffsetTime.parse(json.asString) })
                // Durations are milliseconds, so 1500 becomes 1.5 seconds.
                registerTypeAdapter(Duration::class.java, JsonDeserializer<Duration> { json, _, _ -> Duration.ofMillis(json.asLong) })

                // A null element passes null to Strouble.
                registerTypeAdapter(Strouble::class.java, JsonDeserializer<Strouble> { json, _, _ ->
                    Strouble(json?.asString)
                })

                // Chooses the Realm subtype by key. An object with "uuid" becomes Beacon even if
                // "position" is also present, one with only "position" becomes Area, and anything
                // else, including non-objects, yields null. The inner parse uses a plain Gson, so
                // the adapters registered here do not apply to fields inside those subtypes. This
                // never yields Realm.Time, which the realm getter rebuilds instead.
                registerTypeAdapter(Realm::class.java, JsonDeserializer<Realm> { json, _, _ ->
                    with(Gson()) {
                        when {
                            json.isJsonObject -> with(json.asJsonObject) {
                                when {
                                    has("uuid") -> fromJson(json, Realm.Beacon::class.java)
                                    has("position") -> fromJson(json, Realm.Area::class.java)
                                    else -> null
                                }
                            }
                            else -> null
                        }
                    }
                })

                create()
            }

        /**
         * Each overload reads through the gson getter, so every call builds a fresh configured
         * instance.
         */
        fun fromJson( json: String ): Campaign2 {
            return gson.fromJson(json, Campaign2::class.java)
        }

        fun fromJson( reader: Reader ): Campaign2 {
            return gson.fromJson(reader, Campaign2::class.java)
        }

        fun fromJson( json: JsonElement ): Campaign2 {
            return gson.fromJson(json, Campaign2::class.java)
        }
    }
}
