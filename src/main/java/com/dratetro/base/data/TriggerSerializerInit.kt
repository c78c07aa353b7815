/*
 * Builds the sealed-class serializer for the top-level trigger hierarchy, with area, beacon and
 * time trigger variants. The getters pair each subclass with its generated serializer. Invoke
 * passes both lists to the library-internal SealedClassSerializer and casts the result to
 * KSerializer<Any> under the unchecked-cast suppression.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dratetro.base.data

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

@Suppress("UNCHECKED_CAST")
object TriggerSerializerInit: () -> KSerializer<Any> {
    private val baseClass: KClass<com.dratetro.base.data.Campaign.Trigger>
        get() = com.dratetro.base.data.Campaign.Trigger::class
    private val subclasses: Array<KClass<out com.dratetro.base.data.Campaign.Trigger>>
        get() = arrayOf(
                com.dratetro.base.data.Campaign.Trigger.AreaTrigger::class,
                com.dratetro.base.data.Campaign.Trigger.BeaconTrigger::class,
                com.dratetro.base.data.Campaign.Trigger.TimeTrigger::class
        )

    /**
     * The order must follow subclasses above, entry for entry, and the library requires both
     * arrays to have the same length.
     */
    private val serializers: Array<KSerializer<out com.dratetro.base.data.Campaign.Trigger>>
        get() = arrayOf(
            com.dratetro.base.data.Campaign.Trigger.AreaTrigger.serializer(),
            com.dratetro.base.data.Campaign.Trigger.BeaconTrigger.serializer(),
            com.dratetro.base.data.Campaign.Trigger.TimeTrigger.serializer()
        )

    override fun invoke(): KSerializer<Any> = SealedClassSerializer(
        serialName = "com.dratetro.base.data.Campaign.Trigger",
        baseClass = baseClass,
        subclasses = subclasses,
        subclassSerializers = serializers,
        classAnnotations = emptyArray()
    ) as KSerializer<Any>
}
