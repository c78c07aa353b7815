/*
 * Decides whether a campaign matches a set of optional criteria, returning false at the first
 * check that fails. A null criterion is skipped, so with every argument null only campaigns with a
 * negative id are rejected.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Campaign

internal class CampaignFilter(private val campaignId: Int?, private val eventTag: String?, private val triggerId: Int?, private val types: Array<Campaign.Type>?, private val realmTypes: Array<Tables.Campaign.Realm.Type>?) : (Campaign) -> Boolean {
    override fun invoke(campaign: Campaign): Boolean {
        // Negative ids are always rejected, whatever criteria are set.
        if (campaign.id < 0) return false
        if (campaignId != null && campaign.id != campaignId) return false
        if (eventTag != null && campaign.event.tag != eventTag) return false
        if (triggerId != null) {
            val triggers = campaign.triggers
            if (triggers.isEmpty()) return false
            // A campaign with no trigger, or none with this id, fails; for example triggerId 7
            // against triggers 3 and 5 is rejected.
            if (triggers.find { it.id == triggerId } == null) return false
        }
        // Passes when the campaign's type holds at least one of the given types; an empty array
        // rejects every campaign.
        if (types != null && types.none { campaign.type.contains(it) }) return false
        // With realm types given, at least one trigger has to belong to one of them
        if (realmTypes != null) {
            val triggers = campaign.triggers
            // Triggers of any other kind never count, so a campaign whose only trigger is a
            // TimeTrigger fails when realmTypes holds just AREA.
            if (triggers.none {
                        when (it) {
                            is Campaign.Trigger.BeaconTrigger -> realmTypes.contains(Tables.Campaign.Realm.Type.BEACON)
                            is Campaign.Trigger.AreaTrigger -> realmTypes.contains(Tables.Campaign.Realm.Type.AREA)
                            is Campaign.Trigger.TimeTrigger -> realmTypes.contains(Tables.Campaign.Realm.Type.TIME)
                            else -> false
                        }
                    }) return false
        }
        return true
    }
}
