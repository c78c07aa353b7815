/*
 * Builds the serializer for the weather condition enum, giving each constant, by position, a
 * lowercase text label. The file-wide suppression lets this code call the library-internal
 * createAnnotatedEnumSerializer. Because the object is a zero-argument function, each invoke
 * builds a fresh serializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dratetro.base.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

@Suppress("UNCHECKED_CAST")
object ConditionSerializerInit: () -> KSerializer<Any> {
    /**
     * This is a getter, so every read calls values() again and returns the constants in
     * declaration order, which the names below rely on.
     */
    private val values: Array<com.dratetro.base.data.Campaign.Weather.Condition>
        get() = com.dratetro.base.data.Campaign.Weather.Condition.values()

    /**
     * Names pair with constants by index, so the second constant is written and read as "clear
     * sky". Both arrays need one slot per constant.
     */
    override fun invoke(): KSerializer<Any> = createAnnotatedEnumSerializer(
            serialName = "com.dratetro.base.data.Campaign.Weather.Condition",
            values = values,
            names = arrayOf(
                    "sunny",
                    "clear sky",
                    "scattered clouds",
                    "few clouds",
                    "overcast clouds",
                    "cloudy",
                    "light intensity shower rain",
                    "rainy",
                    "snowy",
            ),
            entryAnnotations = arrayOf(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
            ),
            classAnnotations = null
    ) as KSerializer<Any>
}
