/*
 * Adds each campaign it receives to the mutable list it was given.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.Campaign

internal class CampaignCollector(private val campaigns: MutableList<Campaign>) : (Campaign) -> Unit {
    override fun invoke(campaign: Campaign) {
        campaigns.add(campaign)
    }
}
