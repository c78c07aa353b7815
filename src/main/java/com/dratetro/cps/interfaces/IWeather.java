/*
 * Holds weather readings: current, minimum, maximum and felt temperature, plus status strings. It
 * also keeps the time of the last refresh and can check itself against another IWeather used as a
 * constraint.
 */
package com.dratetro.cps.interfaces;

import java.util.Date;
import java.util.List;

public interface IWeather {
    void setCurrentTemperature(double currentTemperatureCelsius);
    void setMaxTemperature(double maxTemperatureCelsius);
    void setMinTemperature(double minTemperatureCelsius);
    void setStatus(List<String> status);
    void setFeltTemperature(double feltTemperature);
    double getCurrentTemperature();
    double getMaxTemperature();
    double getMinTemperature();
    double getFeltTemperature();
    List<String> getStatus();
    boolean fulfillsConstraintsTo(IWeather constraint);
    Date getLastRefreshDate();
    void setLastRefreshDate(Date date);
}
