package com.dratetro.app.android.dratetro.core

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.cps.helper.LatLong

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

import timber.log.Timber

/**
 * Download Weather data relevant to a Guide or a location (latitude/longitude).
 */
@Keep
class WeatherProvider(private val context: Context) {
    /**
     * Load weather data for a specific Guide.
     *
     * @param observer RxJava(2) Observer to receive resolved Weather from.
     * @param guideID The Guide ID for a Guide the weather data is for.
     */
    fun loadGuideWeather(observer: Observer<Backend.Weather>, guideID: Int) {
        Timber.i("Loading weather for Guide $guideID.")

        // Both subscription and delivery run on the io scheduler, so the observer is called off
        // the main thread.
        Observable.create(WeatherBackendProvider(context, guideID))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    /**
     * Load weather data for a location.
     *
     * @param observer RxJava(2) Observer to receive resolved Weather from.
     * @param location Latitude and longitude pair
     */
    fun loadLocationWeather(observer: Observer<Backend.Weather>, location: LatLong) {
        Timber.i("Loading weather for $location.")

        // Only the location is set here; guideID stays null.
        Observable.create(WeatherBackendProvider(context, location = location))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    @VisibleForTesting
    class WeatherBackendProvider constructor(context: Context, private val guideID: Int? = null, private val location: LatLong? = null) : ObservedBackendProvider<Backend.Weather>(context) {
        /**
         * Each non-null input adds its own function. Both may be set, and neither yields an empty
         * request.
         */
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            guideID?.let {
                builder.add(UnifiedBackendRequest.GuideWeatherFunction(it))
            }

            location?.let {
                builder
                    .add(UnifiedBackendRequest.LocationWeatherFunction(it.latitude, it.longitude))
            }

            return builder
        }

        override val description: String = "weather data"

        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            // Both result kinds are read whatever was requested. Each list element is emitted
            // separately, non-list results are skipped, and an element that is not Backend.Weather
            // throws ClassCastException.
            for (function in listOf(UnifiedBackendRequest.Builder.Function.WEATHER_FOR_GUIDE, UnifiedBackendRequest.Builder.Function.WEATHER_AT_LOCATION)) {
                response.body()?.get(function)?.let { weatherData: Any? ->
                    if (weatherData is List<*>) {
                        weatherData.forEach {
                            observer.onNext(it as Backend.Weather)
                        }
                    }
                }
            }
        }
    }
}
