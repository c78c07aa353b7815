/*
 * Receives weather data once an asynchronous provider has it.
 */
package com.dratetro.cps.interfaces;

public interface IWeatherProviderCallback{
    void onWeatherIsAvailable(IWeather data);
}
