/*
 * Creates a new CampaignProvider for the given context on each call.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

internal object CampaignProviderConstructor : (Context) -> CampaignProvider {
    override fun invoke(p1: Context): CampaignProvider {
        return CampaignProvider(p1)
    }
}
