/*
 * Wraps kotlinx.serialization around one shared lenient Json setup. Decoding turns any failure
 * into null. Encoding has overloads for single values, lists and sets.
 */
package com.dratetro.base.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

@Serializable
sealed class Serializer {
	companion object {
		internal val json = Json {
			isLenient = true
			prettyPrint = false
			encodeDefaults = true
			ignoreUnknownKeys = true
			coerceInputValues = true
		}
		/**
		 * Copies every setting of json and adds only the class discriminator, so each polymorphic
		 * value carries its subclass under the key "name".
		 */
		val polymorphicJson = Json(json) {
			classDiscriminator = "name"
		}

		fun <T> decode(
			clazz: DeserializationStrategy<T>,
			jsonString: String,
			decoder: Json = json,
		): T? = runCatching { decoder.decodeFromString(clazz, jsonString) }.getOrNull()

		fun <T> encode(
			clazz: SerializationStrategy<T>,
			data: T,
		): String = json.encodeToString(clazz, data)

		/**
		 * Wrapping clazz in ListSerializer writes a JSON array, such as [1,2] for a list of Int.
		 */
		fun <T> encode(
			clazz: KSerializer<T>,
			data: List<T>,
		): String = json.encodeToString(ListSerializer(clazz), data)

		fun <T> encode(
			clazz: KSerializer<T>,
			data: Set<T>,
		): String = json.encodeToString(SetSerializer(clazz), data)
	}
}
