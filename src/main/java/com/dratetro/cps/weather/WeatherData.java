/*
 * Holds one weather reading (min, max, current and felt temperature, status strings and refresh
 * time) and tests it against another IWeather used as a set of constraints. Double.MIN_VALUE marks
 * an unset temperature: the no-argument constructor fills every temperature with it, and
 * fulfillsConstraintsTo treats a constraint bound equal to it as absent. The second constructor
 * copies a Backend.Weather record and wraps its single status in a one-element list.
 */
package com.dratetro.cps.weather;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.cps.interfaces.IWeather;

import java.util.Date;
import java.util.List;

public class WeatherData implements IWeather{

    /**
     * @see IWeather
     *
     */
    private double minTemperature;

    /**
     * @see IWeather
     *
     */

    private double maxTemperature;

    /**
     * @see IWeather
     *
     */
    private double currentTemperature;

    /**
     * @see IWeather
     *
     */
    private double feltTemperature;
    /**
     * @see IWeather
     *
     */
    private Date lastRefreshDate;
    /**
     * @see IWeather
     *
     */
    private List<String> status;


    /**
     * Starts with every temperature at the Double.MIN_VALUE marker, no status, and the refresh
     * date set to the moment of construction.
     */
    public WeatherData(){
        minTemperature=Double.MIN_VALUE;
        maxTemperature=Double.MIN_VALUE;
        currentTemperature=Double.MIN_VALUE;
        feltTemperature=Double.MIN_VALUE;
        lastRefreshDate=null;
        status=null;
        lastRefreshDate=new Date();
    }

    /**
     * checks if my current weather status eqauls
     * atleast one of the required status
     *
     * @param mine
     * @param required
     * @return
     */
    private boolean statusFulfilled(List<String> mine, List<String> required){
        // A null list on either side counts as no match; fulfillsConstraintsTo handles a null
        // required list itself before it calls this.
        if(mine==null||required==null)return false;
        for(String in:mine){
            for(String req:required){
                // Returns on the first string found in both lists, so order and duplicates do not
                // matter.
                if(in.equals(req))return true;
            }
        }
        return false;
    }

    /**
     * @see IWeather
     */
    @Override
    public boolean fulfillsConstraintsTo(IWeather dataSet) {
        // Both bounds are strict, and each is skipped when it equals Double.MIN_VALUE: with min 10
        // and max 25, a current 18 passes but 25 fails; with min unset and max 25, any current
        // below 25 passes. A null status list in dataSet accepts any status.
        return (this.currentTemperature > dataSet.getMinTemperature() || dataSet.getMinTemperature() == Double.MIN_VALUE) &&
                (this.currentTemperature < dataSet.getMaxTemperature() || dataSet.getMaxTemperature() == Double.MIN_VALUE) &&
                (dataSet.getStatus() == null || statusFulfilled(getStatus(), dataSet.getStatus()));
    }

    /**
     * @see IWeather
     */
    @Override
    public double getCurrentTemperature() {
        return currentTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public double getFeltTemperature() {
        return feltTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * @see IWeather
     */
    @Override
    public double getMaxTemperature() {
        return maxTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public double getMinTemperature() {
        return minTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public List<String> getStatus() {
        return status;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setCurrentTemperature(double currentTemperature) {
        this.currentTemperature=currentTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setFeltTemperature(double feltTemperature) {
        this.feltTemperature=feltTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setLastRefreshDate(Date date) {
        this.lastRefreshDate=date;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setMaxTemperature(double maxTemperature) {
        this.maxTemperature=maxTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setMinTemperature(double minTemperature) {
        this.minTemperature=minTemperature;
    }

    /**
     * @see IWeather
     */
    @Override
    public void setStatus(List<String> status) {
        this.status=status;
    }
    /**
     * Takes every value from the backend record. The single status becomes an immutable
     * one-element list, so calling add on the list from getStatus() throws. The update instant
     * becomes a Date through its epoch milliseconds.
     */
    public WeatherData(Backend.Weather weather){
        super();
        minTemperature= weather.getTemperatureMinimal();
        maxTemperature=weather.getTemperatureMaximal();
        currentTemperature=weather.getTemperatureCurrent();
        feltTemperature = weather.getTemperatureFelt();
        status = java.util.Collections.singletonList(weather.getStatus());
        lastRefreshDate=new Date(weather.getUpdateInstant().toEpochMilli());
    }
}
