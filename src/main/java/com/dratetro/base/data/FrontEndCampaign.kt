/*
 * Models one campaign for JSON exchange: annotations map it to wire keys that differ from several
 * property names (enabled fills subscribed, eventData fills event), and custom serializers handle
 * instants and offset times. The encode helpers pass the generated serializer to Serializer.encode
 * to produce a string.
 */
package com.dratetro.base.data

import com.dratetro.base.InstantSerializer
import com.dratetro.base.OffsetTimeSerializer
import com.dratetro.base.json.Serializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults (subscribed through categories) take those values when their key is
 * absent from the input, so a missing repeat decodes as NEVER.
 */
@Serializable
data class FrontEndCampaign(

    @SerialName("campaignId")
    val id: Int?,

    @SerialName("triggerId")
    val triggerID: Int?,

    @SerialName("guideId")
    val guideID: Int,

    @SerialName("enabled")
    var subscribed: Boolean? = null,

    @Serializable(with = InstantSerializer.NotNullable::class)
    val validFrom: Instant? = null,

    @Serializable(with = InstantSerializer.NotNullable::class)
    val validTo: Instant? = null,

    @SerialName("time")
    @Serializable(with = OffsetTimeSerializer::class)
    val eventTime: OffsetTime? = null,

    @Serializable(with = OffsetTimeSerializer::class)
    val triggerTime: OffsetTime? = null,

    val repeat: Campaign.Trigger.Realm.Time.Frequency = Campaign.Trigger.Realm.Time.Frequency.NEVER,

    val constraints: Campaign.Constraints,

    val categories: Set<Campaign.Category> = emptySet(),

    @SerialName("eventData")
    val event: Campaign.Event
) {

    companion object {

        fun encodeList(data: List<FrontEndCampaign>): String =
            Serializer.encode(serializer(), data)

        fun encodeSet(data: Set<FrontEndCampaign>): String =
            Serializer.encode(serializer(), data)

    }

    /**
     * Encodes this single campaign with the class's generated serializer.
     */
    fun encode(): String =
        Serializer.encode(serializer(), this)

}
