/*
 * Expands one campaign into its set of time-based front-end campaigns.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.Campaign
import com.dratetro.base.data.FrontEndCampaign

internal object TimeBasedCampaignMapper : (Campaign) -> Set<FrontEndCampaign> {
    override fun invoke(campaign: Campaign): Set<FrontEndCampaign> {
        return campaign.toTimeBasedCampaigns()
    }
}
