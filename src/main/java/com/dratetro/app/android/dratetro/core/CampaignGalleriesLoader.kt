package com.dratetro.app.android.dratetro.core

import com.dratetro.locationsharing.Galleries
import com.dratetro.locationsharing.model.gallery.responses.Gallery

internal class CampaignGalleriesLoader(private val guideID: Int, private val campaignId: Int) {
    /**
     * Fetches the galleries of the campaign in the Guide; suspends until done.
     */
    suspend operator fun invoke(): Iterable<Gallery> {
        return Galleries.getByCampaign(guideID, campaignId)
    }
}
