/*
 * Builds the serializer for the time trigger frequency enum, mapping each constant by position to
 * a lowercase word such as "hour". The file-wide suppression allows calling library-internal code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dratetro.base.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

@Suppress("UNCHECKED_CAST")
object FrequencySerializerInit : () -> KSerializer<Any> {
    private val values: Array<com.dratetro.base.data.Campaign.Trigger.Realm.Time.Frequency>
        get() = com.dratetro.base.data.Campaign.Trigger.Realm.Time.Frequency.values()

    /**
     * Labels pair with values() by index, so the first constant reads and writes as "never" and
     * the fifth as "month". Reordering the enum shifts every label.
     */
    override fun invoke(): KSerializer<Any> = createAnnotatedEnumSerializer(
            serialName = "com.dratetro.base.data.Campaign.Trigger.Realm.Time.Frequency",
            values = values,
            names = arrayOf(
                    "never",
                    "hour",
                    "day",
                    "week",
                    "month",
            ),
            entryAnnotations = arrayOf(
                    null,
                    null,
                    null,
                    null,
                    null,
            ),
            classAnnotations = null
    ) as KSerializer<Any>
}
