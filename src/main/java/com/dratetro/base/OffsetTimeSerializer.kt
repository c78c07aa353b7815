/*
 * Writes an OffsetTime as the string from its encode method and reads it back through
 * OffsetTime.decode, so the two must stay inverse for values to round-trip.
 */
package com.dratetro.base

import com.dratetro.base.data.OffsetTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OffsetTimeSerializer : KSerializer<OffsetTime> {
    /**
     * A STRING primitive descriptor makes formats treat the value as one string rather than a
     * structure.
     */
    override val descriptor = PrimitiveSerialDescriptor("OffsetTime", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder) = OffsetTime.decode(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: OffsetTime) = encoder.encodeString(value.encode())
}
