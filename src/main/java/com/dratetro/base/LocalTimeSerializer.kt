/*
 * Serializes a LocalTime as a plain string, writing its toString form and reading it back with
 * LocalTime.parse.
 */
package com.dratetro.base

import kotlinx.datetime.LocalTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LocalTimeSerializer : KSerializer<LocalTime> {
    override val descriptor = PrimitiveSerialDescriptor("kotlinx.datetime.LocalTime", PrimitiveKind.STRING)
    /**
     * This serializer has no fallback of its own, so text that parse rejects makes decoding throw.
     */
    override fun deserialize(decoder: Decoder) = LocalTime.parse(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: LocalTime) = encoder.encodeString(value.toString())
}
