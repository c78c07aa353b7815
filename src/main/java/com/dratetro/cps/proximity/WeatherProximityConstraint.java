/*
 * A weather constraint, fulfilled when the core's current weather, reached through the proximity
 * controller, satisfies the target weather held here via fulfillsConstraintsTo.
 */
package com.dratetro.cps.proximity;

import com.dratetro.cps.abstracts.ProximityConstraint;
import com.dratetro.cps.interfaces.IWeather;

public class WeatherProximityConstraint extends ProximityConstraint{

    private IWeather weather;

    public WeatherProximityConstraint(IWeather weather){
        this.weather = weather;
    }

    private IWeather fetchCoreWeather(){
        return this.getProximityController().getCore().getWeather();
    }

    public IWeather getWeather() {
        return weather;
    }

    @Override
    protected boolean hasValidData() {
        return this.fetchCoreWeather() != null && this.weather != null;
    }

    @Override
    protected boolean isFulfilled() {
        // hasValidData checks both null cases first, so fulfillsConstraintsTo is only reached when
        // the core weather and the target weather are both present.
        return this.hasValidData() && this.fetchCoreWeather().fulfillsConstraintsTo(weather);
    }

    public void setWeather(IWeather weather){
        this.weather = weather;
    }
}
