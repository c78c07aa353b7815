package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

/**
 * Deserializes a set of Triggers leniently: any trigger that fails to deserialize
 * is skipped instead of failing the whole set.
 */
object LenientTriggerSerializer : KSerializer<Set<Campaign.Trigger>> {
    private val triggerSerializer = Campaign.Trigger.serializer()
    private val setSerializer = SetSerializer(triggerSerializer)

    override val descriptor = setSerializer.descriptor

    /**
     * Decodes element by element, so a failing trigger is dropped while the rest survive, unlike
     * fallback, where one bad entry empties the result.
     */
    override fun deserialize(decoder: Decoder): Set<Campaign.Trigger> {
        val results = mutableSetOf<Campaign.Trigger>()
        val json = (decoder as JsonDecoder).json
        decoder.decodeStructure(descriptor) {
            while (true) {
                val index = decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                // Each trigger is read whole first, so one that fails leaves the input at the next.
                // Only successful decodes are added, and duplicates collapse because results is a
                // set.
                val element = decodeSerializableElement(descriptor, index, JsonElement.serializer())
                runCatching { json.decodeFromJsonElement(triggerSerializer, element) }.onSuccess {
                    results.add(it)
                }
            }
        }
        return results
    }

    override fun serialize(
        encoder: Encoder,
        value: Set<Campaign.Trigger>,
    ) {
        // Encoding uses the strict set serializer, so every trigger is written.
        setSerializer.serialize(encoder, value)
    }
}
