/*
 * Builds a sealed-class serializer for the realm trigger hierarchy, which picks the serializer for
 * a value by its subclass among the area, beacon and time variants. Three getters supply the base
 * class, the subclass list and the matching serializers. Invoke hands all of them to the
 * library-internal SealedClassSerializer, which the file-wide suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dratetro.base.data

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

@Suppress("UNCHECKED_CAST")
object RealmTriggerSerializerInit: () -> KSerializer<Any> {
    private val baseClass: KClass<com.dratetro.base.data.Campaign.Trigger.Realm>
        get() = com.dratetro.base.data.Campaign.Trigger.Realm::class
    /**
     * Each position here must match the same position in serializers below. A realm subclass left
     * out of both has no serializer here.
     */
    private val subclasses: Array<KClass<out com.dratetro.base.data.Campaign.Trigger.Realm>>
        get() = arrayOf(
                com.dratetro.base.data.Campaign.Trigger.Realm.Area::class,
                com.dratetro.base.data.Campaign.Trigger.Realm.Beacon::class,
                com.dratetro.base.data.Campaign.Trigger.Realm.Time::class
        )
    private val serializers: Array<KSerializer<out com.dratetro.base.data.Campaign.Trigger.Realm>>
        get() = arrayOf(
                com.dratetro.base.data.Campaign.Trigger.Realm.Area.serializer(),
                com.dratetro.base.data.Campaign.Trigger.Realm.Beacon.serializer(),
                com.dratetro.base.data.Campaign.Trigger.Realm.Time.serializer()
        )

    override fun invoke(): KSerializer<Any> = SealedClassSerializer(
        serialName = "com.dratetro.base.data.Campaign.Trigger.Realm",
        baseClass = baseClass,
        subclasses = subclasses,
        subclassSerializers = serializers,
        classAnnotations = emptyArray()
    ) as KSerializer<Any>
}
