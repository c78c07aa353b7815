/*
 * Gson deserializer that Base64-decodes and gunzips a JSON string into text; a missing element or
 * corrupt data makes it throw.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class Base64UnzipTypeAdapter : JsonDeserializer<String?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): String {
        return Utils().unzipBase64String(json?.asString)
    }
}
