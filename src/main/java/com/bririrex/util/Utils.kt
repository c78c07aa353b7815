/*
 * Converts JSON values and arbitrary objects into React Native bridge maps and arrays. toMap turns
 * an object into a JSONObject, through Gson unless it already is one, and copies each value by
 * type. toArray and jsonArrayToWritable do the same for sequences. Nested arrays recurse into
 * jsonArrayToWritable and anything else recurses into toMap, so the nesting depth follows the
 * data.
 */
package com.bririrex.util

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Utils {
    companion object  {
        @Throws(JSONException::class)
        private fun jsonArrayToWritable(data: JSONArray): WritableArray {
            val writableArray = WritableNativeArray()
            for (i in 0..< data.length()) {
                // Longs are widened to double, so values beyond 2^53 lose precision. Any other
                // value, including a nested JSONObject, is converted as a map by toMap.
                when (val value = data.get(i)) {
                    is Long -> writableArray.pushDouble(value.toDouble())
                    is Boolean -> writableArray.pushBoolean(value)
                    is Int -> writableArray.pushInt(value)
                    is Float -> writableArray.pushDouble(value.toDouble())
                    is Double -> writableArray.pushDouble(value)
                    is String -> writableArray.pushString(value)
                    is JSONArray -> writableArray.pushArray(jsonArrayToWritable(value))
                    else -> writableArray.pushMap(toMap(value))
                }
            }
            return writableArray
        }

        /**
         * Elements are plain objects rather than JSON values; an object element goes through Gson
         * in toMap.
         */
        @Throws(JSONException::class)
        fun toArray(data: Iterable<Any>): WritableArray {
            val writableArray = WritableNativeArray()
            for (value in data) {
                when (value) {
                    is Boolean -> writableArray.pushBoolean(value)
                    is Int -> writableArray.pushInt(value)
                    is Long -> writableArray.pushDouble(value.toDouble())
                    is Float -> writableArray.pushDouble(value.toDouble())
                    is Double -> writableArray.pushDouble(value)
                    is String -> writableArray.pushString(value)
                    is JSONArray -> writableArray.pushArray(jsonArrayToWritable(value))
                    else -> writableArray.pushMap(toMap(value))
                }
            }
            return writableArray
        }

        fun toMap(oData: Any?): WritableMap {
            // A null input yields an empty map. Otherwise a non-JSONObject is serialized by Gson
            // and reparsed, and the JSONObject constructor throws JSONException when that JSON is
            // not an object, such as a plain string or list.
            val data = oData ?: return WritableNativeMap()

            // convert data to jsonObject
            val jsonObject = when (data) {
                is JSONObject -> data
                else -> JSONObject(Gson().toJson(data))
            }

            val writableMap: WritableMap = WritableNativeMap()
            // keys() is guarded so that a null iterator gives no entries.
            for (key in jsonObject.keys()?.asSequence()?: emptySequence()) {
                val value: Any = jsonObject[key]
                if (value is Boolean) {
                    writableMap.putBoolean(key, value)
                }else if(value is Int) {
                    writableMap.putInt(key, value)
                } else if(value is Float) {
                    writableMap.putDouble(key, value.toDouble())
                } else if(value is Double) {
                    writableMap.putDouble(key, value)
                } else if(value is String) {
                    writableMap.putString(key, value)
                } else if(value is JSONArray) {
                    writableMap.putArray(key, jsonArrayToWritable(value))
                } else if(value is Long) {
                    // Longs are stored as doubles, as in the array converters.
                    writableMap.putDouble(key, value.toDouble())
                } else {
                    writableMap.putMap(key, toMap(value))
                }
            }
            return writableMap
        }

    }
}
