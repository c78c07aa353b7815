/*
 * Every call is delegated to a set serializer wrapped by fallback, so a weather-condition set that
 * cannot be decoded becomes an empty set instead of throwing.
 */
package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes a set of weather conditions.
 * Returns an empty set on any kind of deserializing error.
 */
object EmptyConditionSetSerializer : KSerializer<Set<Campaign.Weather.Condition>> {
    /**
     * With a JSON decoder the whole set is read as one element first, so a single unreadable
     * condition empties the entire set rather than being skipped.
     */
    private val fallbackSerializer =
        SetSerializer(Campaign.Weather.Condition.serializer()).fallback(
            emptySet<Campaign.Weather.Condition>(),
        )

    override val descriptor = fallbackSerializer.descriptor

    override fun deserialize(decoder: Decoder): Set<Campaign.Weather.Condition> = fallbackSerializer.deserialize(decoder)

    override fun serialize(
        encoder: Encoder,
        value: Set<Campaign.Weather.Condition>,
    ) = fallbackSerializer.serialize(encoder, value)
}
