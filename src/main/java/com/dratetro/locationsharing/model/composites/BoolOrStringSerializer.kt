/*
 * Decodes a BoolOrString from the raw JSON element and encodes it back as its string form, so
 * reading only works through a JSON decoder.
 */
package com.dratetro.locationsharing.model.composites

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

object BoolOrStringSerializer : KSerializer<BoolOrString> {
    override val descriptor = PrimitiveSerialDescriptor("BoolOrString", PrimitiveKind.STRING)

    /**
     * Encoding always writes a string, so a Boolean true goes back out as the quoted text "true".
     */
    override fun serialize(encoder: Encoder, value: BoolOrString) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): BoolOrString {
        // The cast fails for non-JSON decoders, and jsonPrimitive throws when the element is an
        // object or array.
        val jsonElement =  (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        return BoolOrString(jsonElement.isString, jsonElement)
    }
}
