/*
 * Builds the serializer for the campaign event type enum, renaming one constant and keeping the
 * Kotlin names of the rest. The file-wide suppression allows the call into library-internal code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dratetro.base.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

@Suppress("UNCHECKED_CAST")
object EventTypeSerializerInit : () -> KSerializer<Any> {
    private val values: Array<com.dratetro.base.data.Campaign.Event.Type>
        get() = com.dratetro.base.data.Campaign.Event.Type.values()

    /**
     * A null name keeps the constant's own name, so only the fourth constant is encoded as
     * "ROOMSITE". The array needs one slot per constant, in declaration order.
     */
    override fun invoke(): KSerializer<Any> = createAnnotatedEnumSerializer(
            serialName = "com.dratetro.base.data.Campaign.Event.Type",
            values = values,
            names = arrayOf(
                    null,
                    null,
                    null,
                    "ROOMSITE",
                    null,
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
