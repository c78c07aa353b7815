/*
 * Holds a JSON primitive that arrives as either a quoted string or a boolean, keeping it in value
 * as a String or a Boolean.
 */
package com.dratetro.locationsharing.model.composites

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

@Serializable(with = BoolOrStringSerializer::class)
class BoolOrString(isString: Boolean, jsonPrimitive: JsonPrimitive) {
    val value: Any

    init {
        value = if (isString) {
            jsonPrimitive.content
        } else {
            // If unquoted content is anything other than true or false, boolean throws.
            jsonPrimitive.boolean
        }
    }

    override fun toString(): String {
        return value.toString()
    }
}
