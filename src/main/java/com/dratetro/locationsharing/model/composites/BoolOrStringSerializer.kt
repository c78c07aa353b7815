package com.dratetro.locationsharing.model.composites

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

@Serializer(forClass = BoolOrString::class)
object BoolOrStringSerializer : KSerializer<Any> {
    override fun deserialize(decoder: Decoder): BoolOrString {
        // Only works under a JSON decoder, since the cast fails otherwise; an object or array
        // element throws instead of yielding a primitive.
        val jsonElement =  (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        return BoolOrString(jsonElement.isString, jsonElement)
    }
}
