/*
 * Unwraps a Datable, returning the Campaign it holds in its value property.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.simplification.Datable
import com.dratetro.base.data.Campaign

internal object CampaignValueExtractor : (Datable<Campaign>) -> Campaign {
    override fun invoke(datable: Datable<Campaign>): Campaign {
        return datable.value
    }
}
