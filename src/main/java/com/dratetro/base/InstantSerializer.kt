package com.dratetro.base

import com.dratetro.utils.decode
import com.dratetro.utils.encode
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Collection of serializers for Instant in a format of String
 * Offers a nullable and not nullable Instant serialization into a [String]
 * Encoding is done with [com.dratetro.utils.encode] format
 * Decoding is done with [com.dratetro.utils.decode] format
 */
object InstantSerializer {
    object NotNullable : KSerializer<Instant> {
        override val descriptor =
            PrimitiveSerialDescriptor(
                "Instant",
                PrimitiveKind.STRING,
            )

        /**
         * Errors from Instant.decode propagate; no fallback is applied here.
         */
        override fun deserialize(decoder: Decoder) = Instant.decode(decoder.decodeString())

        override fun serialize(
            encoder: Encoder,
            value: Instant,
        ) = encoder.encodeString(value.encode())
    }

    object Nullable : KSerializer<Instant?> {
        /**
         * Delegating to a nullable String serializer lets null round-trip as null without
         * Instant.decode being called.
         */
        private val stringSerializer: KSerializer<String?> = String.serializer().nullable

        /**
         * This is a nullable String descriptor, not the "Instant" descriptor used by NotNullable.
         */
        override val descriptor = stringSerializer.descriptor

        /**
         * A non-null string that Instant.decode rejects still throws.
         */
        override fun deserialize(decoder: Decoder) = stringSerializer.deserialize(decoder)?.let { Instant.decode(it) }

        override fun serialize(
            encoder: Encoder,
            value: Instant?,
        ) = stringSerializer.serialize(encoder, value?.encode())
    }
}
