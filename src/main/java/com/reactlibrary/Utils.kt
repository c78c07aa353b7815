/*
 * Converts Kotlin and Java objects into React Native bridge maps and arrays for JavaScript. An
 * object that is not already a JSONObject is serialized with a shared, customised Gson and parsed
 * back into an org.json JSONObject. toMap then walks its keys and copies each value by type into a
 * WritableNativeMap, recursing through itself for nested objects and through
 * jsonArrayToWritableArray for nested arrays. The extension functions are shorthands for toArray
 * and toMap.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.base.data.Stroolean
import com.dratetro.app.android.dratetro.base.data.Strouble
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.ProviderResult
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.OffsetTime
import org.threeten.bp.format.DateTimeFormatter

class Utils {

    companion object {

        /**
         * Shared Gson used by toMap. serializeNulls keeps null fields as JSON null instead of
         * dropping them. The adapters write an OffsetTime as an ISO offset time string such as
         * 10:15:30+01:00. A FrontEndCampaign becomes the JSON tree parsed from its encode() output
         * rather than a quoted string. Strouble and Stroolean are reduced to their value, or to
         * JSON null.
         */
        private val gson: Gson = GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(OffsetTime::class.java, JsonSerializer<OffsetTime> { time, type, context ->
                if (time != null) JsonPrimitive(
                    time.format(DateTimeFormatter.ISO_OFFSET_TIME)
                ) else JsonNull.INSTANCE
            })
            .registerTypeAdapter(FrontEndCampaign::class.java, JsonSerializer<FrontEndCampaign> { campaign, type, context ->
                JsonParser.parseString(campaign.encode())
            })
            .registerTypeAdapter(Strouble::class.java, JsonSerializer<Strouble> { strouble, type, context ->
                strouble.value?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
            })
            .registerTypeAdapter(Stroolean::class.java, JsonSerializer<Stroolean> { stroolean, type, context ->
                stroolean.value?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
            })
            .registerTypeHierarchyAdapter(ProviderResult::class.java, JsonSerializer<ProviderResult> { result, type, context ->
                val json = JsonObject()

                // registerTypeHierarchyAdapter applies this serializer to subclasses of
                // ProviderResult too, which is what lets the when match Assets and
                // BochumAppointments; each case wraps def under a fixed provider name.
                when(result) {
                    is ProviderResult.Assets -> {
                        json.addProperty("name", "AssetSearchProvider")
                        // def goes through a separate default Gson, so it is serialized without
                        // this instance's serializeNulls setting and custom adapters.
                        json.add("def", Gson().toJsonTree(result.def))
                    }

                    is ProviderResult.BochumAppointments -> {
                        json.addProperty("name", "BochumTerminSearchProvider")
                        json.add("def", Gson().toJsonTree(result.def))
                    }
                }

                return@JsonSerializer json
            })
            .create()

        /**
         * Copies an org.json array into a bridge array by index, using the same type dispatch as
         * toArray. Any element that is not a primitive, string or JSONArray goes to toMap with
         * forceNullToEmptyMap false; this includes JSONObject.NULL, so a JSON null becomes null
         * rather than an empty map.
         */
        private fun jsonArrayToWritableArray(data: JSONArray): WritableArray {
            val array = WritableNativeArray()

            for (i in 0 until data.length()) {
                when (val `object` = data.get(i)) {
                    is Boolean -> array.pushBoolean(`object`)
                    is Int -> array.pushInt(`object`)
                    is Float -> array.pushDouble(`object`.toDouble())
                    is Double -> array.pushDouble(`object`)
                    is Number -> array.pushDouble(`object`.toDouble())
                    is String -> array.pushString(`object`)
                    is JSONArray -> array.pushArray(jsonArrayToWritableArray(`object`))
                    else -> array.pushMap(toMap(`object`, false))
                }
            }

            return array
        }

        /** As JavaScript arrays and maps: `list.toArray()`, `value.toMap()`, with `import Utils.Companion.toArray`. */
        @JvmName("arrayOf")
        fun Iterable<*>.toArray(): WritableArray = toArray(this)

        fun Any?.toMap(): WritableMap? = toMap(this)

        /**
         * Int is tested before Number, so Ints are pushed as integers. Long, Short and other
         * Number types fall through to Number and are pushed as doubles; a Long 5 becomes 5.0, and
         * Longs above 2^53 lose precision. Any other element, including null, goes to toMap
         * without forcing an empty map.
         */
        fun toArray(data: Iterable<*>): WritableArray {
            val array = WritableNativeArray()

            for (`object` in data) {
                when (`object`) {
                    is Boolean -> array.pushBoolean(`object`)
                    is Int -> array.pushInt(`object`)
                    is Float -> array.pushDouble(`object`.toDouble())
                    is Double -> array.pushDouble(`object`)
                    is Number -> array.pushDouble(`object`.toDouble())
                    is String -> array.pushString(`object`)
                    is JSONArray -> array.pushArray(jsonArrayToWritableArray(`object`))
                    else -> array.pushMap(toMap(`object`, false))
                }
            }

            return array
        }

        fun toMap(data: Any?, forceNullToEmptyMap: Boolean = true): WritableMap? {

            // Kotlin null and JSONObject.NULL both match here, since org.json's NULL equals null.
            // Top-level callers get an empty map by default, while nested calls pass false and get
            // null.
            if (JSONObject.NULL == data) return if (forceNullToEmptyMap) WritableNativeMap() else null

            val map = WritableNativeMap()
            // Data that is not a JSONObject is turned into JSON text by the configured Gson and
            // parsed again, so its field names become keys. Data whose JSON is not an object, such
            // as a string or a list, makes the JSONObject constructor throw.
            val json = if (data is JSONObject) data else JSONObject(gson.toJson(data))
            val iterator = json.keys()

            while (iterator.hasNext()) {
                val key = iterator.next()

                // Uses the same type order as toArray: Ints stay integers, other numbers become
                // doubles, and nested objects or JSON nulls recurse into toMap with
                // forceNullToEmptyMap false.
                when (val `object` = json.get(key)) {
                    is Boolean -> map.putBoolean(key, `object`)
                    is Int -> map.putInt(key, `object`)
                    is Float -> map.putDouble(key, `object`.toDouble())
                    is Double -> map.putDouble(key, `object`)
                    is Number -> map.putDouble(key, `object`.toDouble())
                    is String -> map.putString(key, `object`)
                    is JSONArray -> map.putArray(key, jsonArrayToWritableArray(`object`))
                    else -> map.putMap(key, toMap(`object`, false))
                }
            }

            return map
        }
    }
}
