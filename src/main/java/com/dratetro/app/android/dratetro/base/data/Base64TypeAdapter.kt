/*
 * Gson deserializer that turns a Base64 JSON string into UTF-8 text; a missing element gives an
 * empty string.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class Base64TypeAdapter : JsonDeserializer<String?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): String {
        return Utils().debase64(json?.asString)
    }
}
