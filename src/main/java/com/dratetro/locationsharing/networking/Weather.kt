/*
 * Requests current weather for a building ID, a coordinate, or both, through one unified batch,
 * and passes results to subclasses via onResponse or onError. execute calls setUnready before
 * sending and setReady in either callback, and a callback may run once per batched method.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.base.data.Coordinates
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.model.weather.request.GetCurrentWeather
import com.dratetro.locationsharing.model.weather.request.GetCurrentWeatherForBuilding
import com.dratetro.locationsharing.model.weather.response.WeatherUnpacker
import com.dratetro.locationsharing.model.worker.LockableJob

/**
 * This abstract class defines the response listener of a Weather request.
 */
abstract class Weather(
    private val guideID: Int? = null,
    private val location: Coordinates? = null
) : LockableJob() {

    abstract fun onResponse(weathers: List<com.dratetro.locationsharing.model.weather.response.Weather>)
    abstract fun onError(msg: String)

    override fun execute() {
        setUnready()
        // Only non-null inputs become requests, so the array holds zero, one or two entries, each
        // decoded as WeatherUnpacker.
        Unified.unified(
            unified = arrayOf(
                guideID?.let {
                    RawApiRequest(
                        json = GetCurrentWeatherForBuilding(guideID = it),
                        responseModel = WeatherUnpacker::class
                    )
                },
                location?.let {
                    RawApiRequest(
                        json = GetCurrentWeather(it),
                        responseModel = WeatherUnpacker::class
                    )
                }
            ).filterNotNull().toTypedArray(),
            onComplete = object : UnifiedRequestCompleted() {

                // Called once per method found in the reply, so with both inputs set onResponse
                // and setReady can run twice.
                override fun onRequestCompleted(response: UnifiedResponseModel) {
                    (response as? WeatherUnpacker).let {
                        // A response of another type or with null weathers yields an empty list;
                        // null entries are dropped.
                        onResponse(it?.weathers?.filterNotNull() ?: emptyList())
                    }
                    setReady()
                }

                override fun onRequestFailed(
                    parsedResponse: UnifiedResponseModel?,
                    responseCode: Int,
                    responseMessage: String
                ) {
                    // Marked ready before onError, whereas success calls onResponse first.
                    setReady()
                    // Only nonzero codes are logged; onError always gets the message.
                    if (responseCode != 0) {
                        println("Failed getting Weather with code: $responseCode and message: $responseMessage \u2192 $parsedResponse")
                    }
                    onError(responseMessage)
                }

            }
        )
    }

}
