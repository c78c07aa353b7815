/*
 * Decides whether a campaign's constraints hold for a user, reporting true, false or a
 * caller-chosen default through a callback. check runs the distance test first and goes on to the
 * weather test only when distance answers true. The weather test may send a network request, so
 * its answer can arrive asynchronously. Whenever data is missing or a request fails, the callback
 * receives defaultResponse instead of a decision.
 */
package com.dratetro.campaign

import com.dratetro.base.data.Campaign
import com.dratetro.base.data.Coordinates
import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.model.weather.request.GetCurrentWeatherForBuilding
import com.dratetro.locationsharing.model.weather.response.WeatherUnpacker
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.routing.GeodeticUtils

object Constraints {
    fun check(
        campaign: Campaign,
        userLocation: Coordinates?,
        locationResolver: (String?) -> Coordinates?,
        defaultResponse: Boolean? = null,
        triggerID: Int? = null,
        callback: (Boolean?) -> Unit
    ) {

        // A null from checkDistance means it lacked data, so the default is passed on, while false
        // ends the check without any weather request.
        checkDistance(
            campaign,
            userLocation,
            locationResolver,
            defaultResponse,
            triggerID,
            callback = {
                when (it) {
                    null -> callback.invoke(defaultResponse)
                    false -> callback.invoke(false)
                    true -> checkWeather(campaign, defaultResponse, callback)
                }
            }

        )
    }

    /**
     * @param triggerID If triggerID is null, all time triggers of the campaign are used,
     *                  otherwise only the time trigger with this id.
     * @param callback true:   the user is within the largest trigger radius.
     *                 false:  the user is outside of it.
     *                 defaultResponse: not enough data to decide.
     */
    fun checkDistance(
        campaign: Campaign,
        location: Coordinates?,
        locationProvider: (String?) -> Coordinates?,
        defaultResponse: Boolean? = null,
        triggerID: Int? = null,
        callback: (Boolean?) -> Unit,
    ) {
        // With a triggerID, only time triggers with that id count; if none match, maxRadius is
        // null and the default is returned.
        val triggers = if (triggerID != null) {
            campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>()
                .filter { it.id == triggerID }
        } else {
            campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>()
        }

        val maxRadius = lazy {
            triggers.filter { it.config.radius != null }.maxByOrNull { it.config.radius!! }?.config?.radius
        }

        // Resolves the event tag's location only when a user location exists, and at most once.
        val tagLocation = lazy {
            if (location == null) null else locationProvider.invoke(campaign.event.tag)
        }

        // Reading the lazy values here forces both; a null user location, tag, tag location or
        // largest radius leaves nothing to decide.
        val optionals = listOf(location, campaign.event.tag, tagLocation.value, maxRadius.value)
        if (optionals.any { it == null }) {
            callback.invoke(defaultResponse)
            return
        }
        // The comparison is inclusive, e.g. a distance of 150 against a largest radius of 150
        // gives true.
        callback.invoke(GeodeticUtils.distance(location!!, tagLocation.value!!) <= maxRadius.value!!)
    }

    fun checkArea(
        campaign: Campaign,
        location: Coordinates?,
        defaultResponse: Boolean? = null,
        callback: (Boolean?) -> Unit
    ) {
        TODO("Migrate LatLongUtils.hittestPolygon() from Android core")
    }

    fun checkWeather(campaign: Campaign, defaultResponse: Boolean? = null, callback: (Boolean?) -> Unit) {
        listOf(
            campaign.constraints.weather.conditions,
            listOfNotNull(campaign.constraints.weather.temperatureMax, campaign.constraints.weather.temperatureMin),
        ).let {
            // With no conditions and neither temperature bound set, weather cannot exclude
            // anything, so true is returned without a request.
            if (it.all { it.isEmpty() }) {
                callback.invoke(true)
                return
            }
        }

        LocationSharing.instance.sendUnifiedApiRequest(
            arrayOf(RawApiRequest(
                GetCurrentWeatherForBuilding(campaign.guideID), WeatherUnpacker::class
            )), object : UnifiedRequestCompleted() {
                override fun onRequestCompleted(response: UnifiedResponseModel) {
                    when (response) {
                        is WeatherUnpacker -> {
                            // A null weathers list gives the default, while an empty one gives
                            // false because any finds no match.
                            response.weathers?.filterNotNull().let {
                                if (it == null) callback.invoke(defaultResponse)
                                else callback.invoke(it.any {
                                    // Elvis binds tighter than the comparisons, so missing bounds
                                    // are open; with min 5 and max 25, a temperature of 18 passes,
                                    // and a missing temperature passes both tests.
                                    it.temperature ?: Double.MAX_VALUE >= campaign.constraints.weather.temperatureMin ?: Double.NEGATIVE_INFINITY &&
                                            it.temperature ?: Double.NEGATIVE_INFINITY <= campaign.constraints.weather.temperatureMax ?: Double.MAX_VALUE &&
                                            (campaign.constraints.weather.conditions.isEmpty() || campaign.constraints.weather.conditions.contains(it.conditions))
                                })
                            }
                        }
                        else -> callback.invoke(defaultResponse)
                    }
                }

                override fun onRequestFailed(
                    parsedResponse: UnifiedResponseModel?,
                    responseCode: Int,
                    responseMessage: String
                ) {
                    // A failed request also falls back to the default.
                    callback.invoke(defaultResponse)
                }
            }
        )
    }
}
