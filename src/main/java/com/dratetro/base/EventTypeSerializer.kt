package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes an Event type.
 * The use of a fallback serializer maps any value that cannot be deserialized
 * to [Campaign.Event.Type.UNKNOWN].
 */
object EventTypeSerializer : KSerializer<Campaign.Event.Type> {
    /**
     * An entry name this build does not know decodes to UNKNOWN instead of throwing. Re-encoding
     * writes UNKNOWN's own name, so the received value is lost.
     */
    private val fallbackSerializer =
        Campaign.Event.Type.serializer().fallback(
            Campaign.Event.Type.UNKNOWN,
        )

    override fun deserialize(decoder: Decoder): Campaign.Event.Type =
        fallbackSerializer.deserialize(
            decoder,
        )

    override fun serialize(
        encoder: Encoder,
        value: Campaign.Event.Type,
    ) = fallbackSerializer.serialize(encoder, value)

    override val descriptor: SerialDescriptor
        get() = fallbackSerializer.descriptor
}
