/*
 * Gson deserializer that builds a Stroolean from a JSON element's string value.
 */
package com.dratetro.app.android.dratetro.core.networking

import com.dratetro.app.android.dratetro.base.data.Stroolean
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

object StrooleanDeserializer : JsonDeserializer<Stroolean> {
    // An empty string or "false" yields no value.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Stroolean? =
        json.asString.let {
            // The comparison is case-sensitive, so "False" or "FALSE" still produces a Stroolean.
            if (it.isEmpty() || it == "false") null
            else Stroolean(it)
        }
}
