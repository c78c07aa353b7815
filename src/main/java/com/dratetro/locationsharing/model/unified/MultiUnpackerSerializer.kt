/*
 * Converts MultiUnpacker to and from JSON by hand. Encoding always writes success and writes each
 * nullable field when it is set or the format asks for defaults. Decoding reads the whole JSON
 * tree and picks keys by name instead of walking the descriptor, so it needs a JSON decoder and
 * ignores unknown keys.
 */
package com.dratetro.locationsharing.model.unified

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializer(forClass = MultiUnpacker::class)
class MultiUnpackerSerializer : KSerializer<MultiUnpacker> {
    /**
     * serialize passes element indices 0 to 3 to each encode call, so these elements must stay in
     * this order.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.dratetro.locationsharing.model.unified.MultiUnpacker") {
        element("success", Boolean.serializer().descriptor)
        element("response", JsonObject.serializer().descriptor, isOptional = true)
        element("errorCode", Int.serializer().descriptor, isOptional = true)
        element("error", String.serializer().descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: MultiUnpacker) {
        val output = encoder.beginStructure(descriptor)
        output.encodeBooleanElement(descriptor, 0, value.success)

        // Skips a null payload unless the format asks to encode defaults, in which case it writes
        // a JSON null.
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.response != null) {
            output.encodeNullableSerializableElement(
                descriptor,
                1,
                JsonObject.serializer(),
                value.response
            )
        }

        if (output.shouldEncodeElementDefault(descriptor, 2) || value.code != null) {
            output.encodeNullableSerializableElement(descriptor, 2, Int.serializer(), value.code)
        }

        if (output.shouldEncodeElementDefault(descriptor, 3) || value.errorMessage != null) {
            output.encodeNullableSerializableElement(
                descriptor,
                3,
                String.serializer(),
                value.errorMessage
            )
        }

        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): MultiUnpacker {
        // The cast is unconditional, so decoding with a non-JSON format throws ClassCastException.
        val jsonReader = decoder as JsonDecoder
        val jsonTree = jsonReader.decodeJsonElement()

        val rootJson = jsonTree.jsonObject
        // success is the one required field: a missing key throws NullPointerException, and a
        // non-boolean value also throws.
        val success = rootJson["success"]!!.jsonPrimitive.boolean
        val mainNode = rootJson["response"]
        // An explicit JSON null is not treated as absent, because mainNode.jsonObject then throws,
        // as it also does for arrays or primitives.
        val res = if (mainNode == null) {
            null
        } else {
            mainNode.jsonObject
        }

        // Parses the primitive's text, so both 404 and the string "404" decode to 404; an absent
        // key gives null.
        val errorCode: Int? = rootJson["errorCode"]?.jsonPrimitive?.int
        // Falls back to "message" when no "error" field is present
        val errorMessage = rootJson["error"]?.jsonPrimitive?.content ?: rootJson["message"]?.jsonPrimitive?.content

        return MultiUnpacker(success, res, errorCode, errorMessage)
    }
}
