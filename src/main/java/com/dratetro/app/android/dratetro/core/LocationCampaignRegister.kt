/*
 * Turns each campaign from an Rx stream into proximity events and registers them with the
 * manager's internal proximity controller. For each beacon or area trigger of a campaign, it
 * builds a matching event that wraps an app-side campaign carrying the campaign's cooldown. It
 * then adds a weather constraint and, if set, a time constraint, attaches audio or URI event data,
 * and registers the event. Subscription start, completion and errors are only logged under the
 * CampaignEngine tag. No state is kept between calls: each onNext uses only its campaign and the
 * manager instance.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.Campaign
import com.dratetro.cps.abstracts.DefaultProximityEvent
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.ICpsConnector
import com.dratetro.cps.proximity.AudioProximityEventData
import com.dratetro.cps.proximity.BeaconProximityEvent
import com.dratetro.cps.proximity.GeofenceProximityEvent
import com.dratetro.cps.proximity.TimeProximityConstraint
import com.dratetro.cps.proximity.UriProximityEventData
import com.dratetro.cps.proximity.WeatherProximityConstraint
import com.dratetro.cps.weather.WeatherData
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import timber.log.Timber
import java.util.Date
import com.dratetro.app.android.dratetro.base.data.Campaign as AppCampaign

internal class LocationCampaignRegister: Observer<Campaign> {
    override fun onComplete() {
        Timber.tag(CampaignEngine::class.java.simpleName).d("Restored proximity events")
    }

    override fun onSubscribe(d: Disposable) {
        Timber.tag(CampaignEngine::class.java.simpleName).i("Activating location based campaigns")
    }

    override fun onNext(campaign: Campaign) {
        val cmg = campaign
        val instance = DratetroManager.getInstance()
        // Each trigger yields its own event, so a campaign with two area triggers registers two
        // events with the same constraints and data; triggers other than beacon and area give null
        // and are skipped by the let below.
        cmg.triggers.forEach { tr ->
            val event: DefaultProximityEvent? = when(tr) {
                is Campaign.Trigger.BeaconTrigger -> BeaconProximityEvent(
                    AppCampaign(cmg, AppCampaign.RealmType.Beacon, AppCampaign.Realm.Beacon(tr.config), AppCampaign.TriggerConfiguration(cmg.constraints.cooldown)),
                    instance,
                    ICpsConnector.BeaconDataWrapper(tr.config.uuid,tr.config.major.toInt(),tr.config.minor.toInt(),tr.config.floor,tr.config.range)
                )
                is Campaign.Trigger.AreaTrigger -> GeofenceProximityEvent(
                    AppCampaign(
                        cmg,
                        AppCampaign.RealmType.Geofence,
                        AppCampaign.Realm.GeoFence(tr.config.floor, tr.config.polygon),
                        AppCampaign.TriggerConfiguration(cmg.constraints.cooldown)
                    ),
                    instance,
                    tr.config.polygon
                        .map { c -> LatLong(c.latitude,c.longitude)}
                        .toTypedArray(),
                    tr.config.floor
                )
                else -> null
            }
            // A weather constraint is added to every event, even when the campaign sets no weather
            // limits.
            event?.let {
                val wd = WeatherData()
                // Without a lower bound every temperature, including negative ones, is accepted
                wd.setMinTemperature(cmg.constraints.weather.temperatureMin?.toDouble() ?: -Double.MAX_VALUE)
                wd.setMaxTemperature(cmg.constraints.weather.temperatureMax?.toDouble() ?: Double.MAX_VALUE)
                // Conditions are passed by the backend's names, as the current weather's status; none means any weather.
                wd.setStatus(cmg.constraints.weather.conditions.takeIf { c -> c.isNotEmpty() }?.map { c -> Campaign.Weather.Condition.serializer().descriptor.getElementName(c.ordinal) })
                it.setConstraint(WeatherProximityConstraint(wd))
                // Durations are in epoch seconds while Date takes milliseconds, hence the
                // multiplication; an epochSeconds of 90 gives Date(90000). Both ends set a window,
                // one end sets an open FROM or TO bound, and neither adds no time constraint.
                val from = cmg.constraints.duration.from
                val to = cmg.constraints.duration.to
                if (from != null && to != null)
                    it.setConstraint(TimeProximityConstraint(Date(from.epochSeconds *1000),Date(to.epochSeconds*1000)))
                else if (from != null)
                    it.setConstraint(TimeProximityConstraint(Date(from.epochSeconds*1000), TimeProximityConstraint.ValidType.FROM))
                else if (to != null)
                    it.setConstraint(TimeProximityConstraint(Date(to.epochSeconds*1000), TimeProximityConstraint.ValidType.TO))
                // Only AUDIO and URI types get event data; any other type sets it to null. The
                // audio data gets null as its fifth argument.
                it.setEventData(when(cmg.event.type){
                    Campaign.Event.Type.AUDIO -> AudioProximityEventData(
                        cmg.event.data,
                        cmg.event.uri,
                        cmg.event.fallback,
                        cmg.event.name,
                        null,
                        cmg.event.imageUri
                    )
                    Campaign.Event.Type.URI -> UriProximityEventData(
                        cmg.event.name,
                        cmg.event.data,
                        cmg.event.imageUri
                    )
                    else -> null
                })
                // Registration comes last, after every constraint and the event data are set.
                instance.internalProximityController.registerProximityEvent(it)
            }
        }
    }

    /**
     * Errors are only logged; by the Rx Observer contract the stream then ends, so no later
     * campaigns arrive here.
     */
    override fun onError(e: Throwable) {
        Timber.tag(CampaignEngine::class.java.simpleName).e(e,"Failed to register campaigns with CPS")
    }
}
