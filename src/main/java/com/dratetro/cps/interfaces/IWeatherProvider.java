/*
 * Supplies weather either directly or through a callback, with an update interval and a notice
 * when unregistered.
 */
package com.dratetro.cps.interfaces;

public interface IWeatherProvider {
    IWeather getWeatherData();
    boolean isWeatherProviderAsync();
    void getWeatherDataAsync(IWeatherProviderCallback callback);
    int weatherUpdateInterval();
    void providerWasUnregistered();
}
