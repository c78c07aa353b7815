package com.dratetro.app.android.dratetro.core

import com.dratetro.locationsharing.Galleries
import com.dratetro.locationsharing.model.gallery.responses.Gallery

internal class CampaignGalleriesLoader(private val campaignId: Int, private val pageIndex: Int) {
    /**
     * Fetches one page of galleries for the campaign; suspends until done.
     */
    suspend operator fun invoke(): Iterable<Gallery> {
        return Galleries.getByCampaign(campaignId, pageIndex)
    }
}
