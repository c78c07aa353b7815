/*
 * Models a campaign as it is read from and written to JSON, with nested types for categories,
 * event content, triggers, constraints, cooldown and weather. Encoding and decoding both go
 * through the project's Serializer with the generated serializer, and several fields use custom
 * serializers from the base package. The two conversion methods turn a Campaign into
 * FrontEndCampaign values, one for a single trigger or one per time trigger. Both copy the
 * duration bounds, constraints, categories and event into each result and pass null as the fourth
 * argument.
 */
package com.dratetro.base.data

import com.dratetro.base.EmptyConditionSetSerializer
import com.dratetro.base.EmptyIntSerializer
import com.dratetro.base.EventTypeSerializer
import com.dratetro.base.InstantSerializer
import com.dratetro.base.LenientTriggerSerializer
import com.dratetro.base.OffsetTimeSerializer
import com.dratetro.base.json.Serializer
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.until
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * This class represents a campaign as encoded to and decoded from JSON.
 **/
@Serializable
data class Campaign(
    val id: Int,
    @SerialName("building_id") val guideID: Int,
    @SerialName("created_on") @Serializable(InstantSerializer.NotNullable::class)
    val creation: Instant = Instant.DISTANT_PAST,
    val type: Set<Type>,
    val categories: Set<Category>,
    val event: Event,
    val constraints: Constraints,
    @Serializable(LenientTriggerSerializer::class) val triggers: Set<Trigger>
) {

    /**
     * The companion's decode reads this JSON back through the same Serializer and generated
     * serializer.
     */
    fun encode(): String = Serializer.encode(serializer(), this)

    /**
     * Returns a FrontEndCampaign for the trigger with the given ID or null if
     * the trigger doesn't exist. Time settings are only taken from time-based
     * triggers.
     */
    fun toFrontendCampaign(triggerID: Int): FrontEndCampaign? {
        // Takes the first trigger in set iteration order whose id matches, so if two triggers
        // share an id, only that first one is used.
        val trigger = triggers.firstOrNull { it.id == triggerID } ?: return null
        // Area and beacon triggers leave t null, so the time and trigger offsets become null and
        // the repeat falls back to NEVER.
        val t = trigger as? Trigger.TimeTrigger
        return FrontEndCampaign(
            id, trigger.id, guideID, null,
            constraints.duration.from, constraints.duration.to,
            t?.config?.time, t?.config?.trigger, t?.config?.repeat
                ?: Trigger.Realm.Time.Frequency.NEVER,
            constraints, categories, event
        )
    }

    /**
     * Returns a Set with one FrontEndCampaign per time-based Trigger of this
     * Campaign. Without time-based Triggers, a NEWS or INFO Campaign yields a
     * single FrontEndCampaign without trigger.
     */
    fun toTimeBasedCampaigns(): Set<FrontEndCampaign> {
        // Collects results in a set, so equal FrontEndCampaign values are kept only once.
        val campaigns: MutableSet<FrontEndCampaign> = mutableSetOf()
        // Inside this block, isEmpty refers to the filtered list of time triggers, not to all
        // triggers.
        with(triggers.filterIsInstance<Trigger.TimeTrigger>()) {
            forEach {
                campaigns.add(
                    FrontEndCampaign(
                        id, it.id, guideID, null,
                        constraints.duration.from, constraints.duration.to,
                        it.config.time, it.config.trigger, it.config.repeat,
                        constraints, categories, event
                    )
                )
            }
            // Example: a NEWS campaign with only a beacon trigger has no time triggers, so it gets
            // one entry with a null trigger id. A campaign typed only CAMPAIGN with no time
            // triggers yields an empty set.
            if (isEmpty() && type.any { listOf(Type.NEWS, Type.INFO).contains(it) }) {
                campaigns.add(
                    FrontEndCampaign(
                        id, null, guideID, null,
                        constraints.duration.from, constraints.duration.to,
                        null, null, Trigger.Realm.Time.Frequency.NEVER, constraints, categories, event
                    )
                )
            }
        }
        return campaigns
    }

    enum class Type {

        INFO,
        NEWS,
        CAMPAIGN;

        companion object {

            /**
             * The input is uppercased before lookup, so "news" gives NEWS and null gives null. Any
             * other name makes valueOf throw IllegalArgumentException.
             */
            fun get(type: String?): Type? = type?.let { valueOf(it.uppercase()) }

        }

    }

    @Serializable
    data class Category(

        val handle: String?,
        val name: String?,
        val primary: Boolean?

    ) {

        /**
         * Runs on decoding as well, so a JSON category whose handle is "sale" makes decoding fail.
         * A null handle passes, because null == false is false.
         */
        init {
            if (handle?.startsWith("#") == false) {
                throw IllegalArgumentException("A category handle must start with '#'.")
            }
        }

    }

    @Serializable
    data class Duration(

        @Serializable(InstantSerializer.Nullable::class) val from: Instant? = null,
        @Serializable(InstantSerializer.Nullable::class) val to: Instant? = null

    ) {

        /**
         * Instants at most one second apart count as equal.
         */
        override fun equals(other: Any?): Boolean {
            // A non-Duration argument falls back to identity equality, which cannot match here.
            if (other !is Duration) return super.equals(other)
            // until counts whole seconds, so 10:00:00.4 against 10:00:01.2 is 0 and matches, while
            // 10:00:00 against 10:00:02 is 2 and does not. A set bound compared with a missing one
            // measures up to DISTANT_FUTURE and so fails. Two missing bounds match.
            val fromMatches = from?.let {
                abs(it.until(other.from ?: Instant.DISTANT_FUTURE, DateTimeUnit.SECOND)) <= 1L
            } ?: (other.from == null)
            return fromMatches && (to?.let {
                abs(it.until(other.to ?: Instant.DISTANT_FUTURE, DateTimeUnit.SECOND)) <= 1L
            } ?: (other.to == null))
        }

        /**
         * Only whether each bound is set feeds the hash, so durations that compare equal within
         * the one-second tolerance always share a hash code.
         */
        override fun hashCode(): Int = 31 * (from == null).hashCode() + (to == null).hashCode()

    }

    @Serializable
    data class Event(

        val name: String,
        @Serializable(EventTypeSerializer::class) val type: Type = Type.UNKNOWN,
        val tag: String? = null,
        val uri: String? = null,
        val data: String? = null,
        val fallback: String? = null,
        val teaser: String? = null,
        val author: String? = null,
        @SerialName("image_uri") val imageUri: String? = null,
        @SerialName("panorama_uri") val panoramaUri: String? = null

    ) {

        @Serializable
        enum class Type {

            /**
             * ROOM is written and read as "ROOMSITE" in JSON.
             */
            NONE, AUDIO, URI, @SerialName("ROOMSITE") ROOM, UNKNOWN

        }

    }

    @Serializable
    sealed class Trigger {

        /**
         * The lookup in toFrontendCampaign matches against this id.
         */
        abstract val id: Int

        /**
         * The serial names "AREA", "BEACON" and "TIME" tell the Trigger subclasses apart in JSON.
         */
        @Serializable
        @SerialName("AREA")
        data class AreaTrigger(
            override val id: Int,
            val config: Realm.Area,
        ) : Trigger()

        @Serializable
        @SerialName("BEACON")
        data class BeaconTrigger(
            override val id: Int,
            val config: Realm.Beacon
        ) : Trigger()

        @Serializable
        @SerialName("TIME")
        data class TimeTrigger(
            override val id: Int,
            val config: Realm.Time,
        ) : Trigger()

        @Serializable
        sealed class Realm {

            @Serializable
            data class Area(
                val floor: Int,
                val polygon: List<Coordinate>,
            ) : Realm()

            @Serializable
            data class Beacon(
                val uuid: String,
                val major: Long,
                val minor: Long,
                val range: Double,
                val floor: Int,
            ) : Realm()

            /**
             * Only time is required. A missing repeat decodes as NEVER, and the other fields
             * decode as null when absent.
             */
            @Serializable
            data class Time(
                @Serializable(OffsetTimeSerializer::class) val time: OffsetTime,
                @Serializable(OffsetTimeSerializer::class) val trigger: OffsetTime? = null,
                val repeat: Frequency = Frequency.NEVER,
                @Serializable(EmptyIntSerializer::class) val radius: Int? = null,

                val activeHours: List<Int>? = null,
                val activeWeekdays: List<Int>? = null,
                val activeMonths: List<Int>? = null,
                val activeYears: List<Int>? = null
            ) : Realm() {
                @Serializable
                enum class Frequency {
                    @SerialName("never") NEVER, @SerialName("hour") HOUR, @SerialName("day") DAY,
                    @SerialName("week") WEEK, @SerialName("month") MONTH
                }
            }
        }
    }

    /**
     * When the fields are absent from JSON, accessibleOnly defaults to false and
     * withUnresolvableConstraints defaults to true.
     */
    @Serializable
    data class Constraints(
        val duration: Duration,
        val cooldown: CoolDown,
        val weather: Weather,
        val accessibleOnly: Boolean = false,
        val withUnresolvableConstraints: Boolean = true
    )

    /**
     * Both values default to 10_000 when missing from the JSON.
     */
    @Serializable
    data class CoolDown(
        val enter: Int = 10_000,
        val exit: Int = 10_000
    )

    /**
     * The conditions set is read from a nested JSON key named "weather" and defaults to an empty
     * set.
     */
    @Serializable
    data class Weather(
        @SerialName("temperature_min") val temperatureMin: Double? = null,
        @SerialName("temperature_max") val temperatureMax: Double? = null,
        @SerialName("weather") @Serializable(with = EmptyConditionSetSerializer::class)
        val conditions: Set<Condition> = emptySet(),
    ) {

        @Serializable
        enum class Condition {
            /**
             * Conditions are matched by lowercase phrases, such as "clear sky" for CLEAR, not by
             * their constant names.
             */
            @SerialName("sunny") SUNNY, @SerialName("clear sky") CLEAR,
            @SerialName("scattered clouds") SCATTERED_CLOUDS, @SerialName("few clouds") FEW_CLOUDS,
            @SerialName("overcast clouds") OVERCAST_CLOUDS, @SerialName("cloudy") CLOUDY,
            @SerialName("light intensity shower rain") LIGHT_RAIN, @SerialName("rainy") RAINY,
            @SerialName("snowy") SNOWY
        }

    }

    companion object {

        /**
         * Returns a nullable Campaign built from the JSON string by the shared Serializer.
         * Category validation in its init block runs as part of decoding.
         */
        fun decode(jsonString: String): Campaign? = Serializer.decode(serializer(), jsonString)

    }

}
