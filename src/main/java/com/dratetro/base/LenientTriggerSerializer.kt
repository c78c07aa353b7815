package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure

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
        decoder.decodeStructure(descriptor) {
            do {
                val index = decodeElementIndex(descriptor)
                // Only successful decodes are added, and duplicates collapse because results is a
                // set.
                runCatching { decodeSerializableElement(descriptor, index, triggerSerializer) }.onSuccess {
                    results.add(it)
                }
            } while (index != CompositeDecoder.DECODE_DONE)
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
