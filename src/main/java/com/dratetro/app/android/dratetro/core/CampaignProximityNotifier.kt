package com.dratetro.app.android.dratetro.core

import android.content.Context
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Campaign
import com.dratetro.cps.abstracts.AProximityEvent
import com.dratetro.cps.interfaces.IBeaconProximityCallback
import com.dratetro.cps.interfaces.IProximityEvent
import com.dratetro.cps.proximity.BeaconProximityEvent
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Shows the notification of a location based campaign when the user enters the range of its beacon
 * or its area (the proximity events that [LocationCampaignRegister] registers).
 */
internal class CampaignProximityNotifier(private val context: Context) : IBeaconProximityCallback {

    override fun onProximityCallback(proximityEvent: IProximityEvent<*>, isConditionFulfilled: Boolean) {
        // Leaving a beacon's range or an area notifies nothing
        if (!isConditionFulfilled) return
        val campaignID = (proximityEvent as? AProximityEvent<*>)?.campaign?.getID() ?: return
        val beacon = proximityEvent is BeaconProximityEvent
        CampaignProvider.getInstance(context)
                .getProvider(campaignID = campaignID, types = arrayOf(if (beacon) Tables.Campaign.Realm.Type.BEACON else Tables.Campaign.Realm.Type.AREA))
                .firstElement()
                .subscribeOn(Schedulers.io())
                .subscribe({ campaign ->
                    campaign.triggers.firstOrNull { if (beacon) it is Campaign.Trigger.BeaconTrigger else it is Campaign.Trigger.AreaTrigger }
                            ?.let { trigger -> campaign.toFrontendCampaign(trigger.id)?.let { NotificationProvider.Builder.show(context, it, trigger.id) } }
                }, { Timber.w(it, "Failed to notify Campaign %d", campaignID) })
    }

    override fun onNewPosition(beaconInRange: AProximityEvent<*>) {}
}
