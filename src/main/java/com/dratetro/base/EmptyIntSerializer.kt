/*
 * Decodes a nullable Int through the fallback wrapper, so a value that cannot be read as an Int
 * becomes null.
 */
package com.dratetro.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes a nullable integer.
 * Returns a null integer in case of a deserialization error.
 */
object EmptyIntSerializer : KSerializer<Int?> {
    /**
     * The nullable Int descriptor has a primitive kind, so fallback decodes straight from the
     * decoder; a non-numeric token yields null.
     */
    private val fallbackSerializer =
        Int.serializer().nullable.fallback(
            null,
        )

    override fun deserialize(decoder: Decoder): Int? = fallbackSerializer.deserialize(decoder)

    /**
     * Writing has no fallback: it emits the Int or null unchanged.
     */
    override fun serialize(
        encoder: Encoder,
        value: Int?,
    ) = fallbackSerializer.serialize(encoder, value)

    override val descriptor: SerialDescriptor
        get() = fallbackSerializer.descriptor
}
