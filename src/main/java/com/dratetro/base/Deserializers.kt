package com.dratetro.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Make a serializer such that any error in deserialization results in the [fallbackValue] instead
 * of throwing an exception.
 *
 * This covers, for example, an enum entry value that is not known to the current application
 * (see [EventTypeSerializer]).
 */
fun <T> KSerializer<T>.fallback(
    fallbackValue: T,
): KSerializer<T> =
    object : KSerializer<T> {
        override val descriptor: SerialDescriptor
            get() = this@fallback.descriptor

        override fun deserialize(decoder: Decoder): T {
            // Any exception thrown while decoding is swallowed and replaced by fallbackValue. A JSON
            // structure is read whole first, so one that fails leaves the input at the next value
            // and the enclosing object still decodes.
            val json = (decoder as? JsonDecoder)?.takeUnless { descriptor.kind is PrimitiveKind || descriptor.kind == SerialKind.ENUM }
            return runCatching {
                if (json == null) this@fallback.deserialize(decoder)
                else json.decodeJsonElement().let { json.json.decodeFromJsonElement(this@fallback, it) }
            }.getOrElse {
                fallbackValue
            }
        }

        // Encoding is not wrapped, so serialization errors still propagate.
        override fun serialize(
            encoder: Encoder,
            value: T,
        ) = this@fallback.serialize(encoder, value)
    }
