/*
 * Holds the latest reading of one access point, keyed by BSSID, and turns its signal level into a
 * distance. Prints created without a position feed smoothed distances into a WifiStation. Prints
 * created with a position instead hand each distance to a WifiMeasuredPosition along with the
 * measurement callbacks. Only one of station and measuredPosition is set, so the station getters
 * fall back to 0 for position prints, and compareTo orders by that distance.
 */
package com.dratetro.cps.wifi;

import com.dratetro.cps.filter.AdaptiveLowpassFilter;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;

import java.util.LinkedList;

public class WifiStationPrint implements Comparable<WifiStationPrint> {

    private AdaptiveLowpassFilter adaptiveFilter;
    private String bssid;
    private long timestamp;
    private double frequency;
    private double rssi;
    private Double fingerPrint;
    /**
     * Smoothing factor passed to LowpassFilter for both signal-level and distance updates.
     */
    private double filterAlpha = 0.19;
    private WifiStation station;
    /**
     * Offset in the same unit as the distance, removed as a vertical leg in calculateDistance.
     */
    private double antennaOffset = 1.0;

    private WifiMeasuredPosition measuredPosition;

    public WifiStationPrint(String _bssid, double _fingerPrint, int _freq, int _signal) {
        String msg = "Inserted new Station with value=" + _fingerPrint;

        adaptiveFilter = new AdaptiveLowpassFilter(500.0, filterAlpha);
        bssid = _bssid;
        timestamp = System.currentTimeMillis();
        frequency = _freq;
        rssi = _signal;
        // The first distance comes straight from the raw signal level; later update calls smooth
        // it against this estimate.
        double distance = calculateDistance(rssi, frequency, antennaOffset);
        station = new WifiStation(distance);
        fingerPrint = _fingerPrint;
    }

    public WifiStationPrint(String _bssid, double _fingerPrint, int _freq, int _signal, LatLong _position, LinkedList<IWifiFMeasurementCallback> _callbacks) {
        String msg = "Inserted new Station with known Pos and with value=" + _fingerPrint;
        adaptiveFilter = new AdaptiveLowpassFilter(500.0, _freq);
        bssid = _bssid;
        timestamp = System.currentTimeMillis();
        frequency = _freq;
        rssi = _signal;

        double currentDistance = calculateDistance(rssi, frequency, antennaOffset);
        // Each distance measured at a known position goes to WifiMeasuredPosition together with
        // the callback list.
        measuredPosition = new WifiMeasuredPosition(bssid, _position, currentDistance, _callbacks);
        fingerPrint = _fingerPrint;
    }

    public double calculateDistance(double signalLevelInDb, double freqInMHz, double offset) {
        // Fourth-degree polynomial in the signal level giving feet, converted to meters by the
        // 0.3048 factor.
        double distanceInMeter = (730.24198315 + (52.33325511 * signalLevelInDb) + (1.35152407 * Math.pow(signalLevelInDb, 2)) + (0.01481265 * Math.pow(signalLevelInDb, 3)) + (0.00005900 * Math.pow(signalLevelInDb, 4)) + 0.9750654 ) * 0.3048;

        // remove z offset
        double distanceNoOffset = Math.sqrt(Math.pow(distanceInMeter, 2) - Math.pow(offset, 2));

        // Treats the offset as the vertical leg: 5 m with offset 1.0 gives sqrt(24), about 4.9 m,
        // and a polynomial distance below the offset gives NaN.
        return distanceNoOffset;
    }
    public String getBssid() {
        return this.bssid;
    }

    public double getDeltaDistance(){

        if(station != null){
            return station.getDeltaDistance();
        }
        return 0;
    }

    public double getDistance() {
        if(station != null){
            return station.getEstimatedDistance();
        }
        return 0;
    }

    public Double getFingerPrint() {
        return this.fingerPrint;
    }

    public long getSampleSize(){
        if(station != null){
            return station.getSampleSize();
        }
        return 0;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public WifiMeasuredPosition getWifiMeasuredPosition(){
        return this.measuredPosition;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Only timestamp and frequency are mixed in, so prints read in the same millisecond on one
        // frequency hash alike whatever their BSSID.
        result = 31 * result + (int) (this.timestamp ^ this.timestamp >>> 32);
        long temp = Double.doubleToLongBits(this.frequency);
        result = 31 * result + (int) (temp ^ temp >>> 32);
        return result;
    }

    public boolean isMeasuredPoint()
    {
        if(measuredPosition!= null)
            return true;
        else
            return false;
    }

    /*
     * compares to another WifiStationPrint
     */
    @Override
    public int compareTo(WifiStationPrint otherStation) {
        // A null counts as smaller, so this print sorts after it.
        if(otherStation == null)
        {
            return 1;
        }
        // Position prints report distance 0, so they sort ahead of any station with a positive
        // distance.
        if(this.getDistance() > otherStation.getDistance()){
            return 1;
        } else if (this.getDistance() < otherStation.getDistance()){
            return -1;
        }
        return 0;
    }

    public double lastDistanceDifference(){
        if(station != null){
            return station.getLastDistanceDifference();
        }
        return 0;
    }

    /**
     * Starts the station's sample count over. The signal level is taken unsmoothed, but the new
     * distance is still blended with the old estimate.
     */
    public void reset(Double _fingerPrint, int _freq, int _signal){
        this.timestamp = System.currentTimeMillis();
        this.fingerPrint = _fingerPrint;
        this.frequency = _freq;
        this.rssi = _signal;

        double update = LowpassFilter.lowpassFilter(this.station.getEstimatedDistance(), calculateDistance(this.rssi, this.frequency, this.antennaOffset), filterAlpha);
        station.reset(update);

        String msg = "got RESET with bssid="+bssid+" fingerPrint="+fingerPrint+" ;est.Distance="+station.getEstimatedDistance()+" ;deltaDistance="+station.getDeltaDistance()+" ;lastDiffDistance="+station.getLastDistanceDifference();
    }

    public void update(Double _fingerPrint, int _freq, int _signal) {
        this.timestamp = System.currentTimeMillis();
        this.fingerPrint = _fingerPrint;
        this.frequency = _freq;
        // Unlike reset, the signal level itself is smoothed first, and the resulting distance is
        // then smoothed again against the estimate before addMeasurement.
        this.rssi = LowpassFilter.lowpassFilter(this.rssi, _signal, filterAlpha);

        double update = LowpassFilter.lowpassFilter(this.station.getEstimatedDistance(), calculateDistance(this.rssi, this.frequency, this.antennaOffset), filterAlpha);
        station.addMeasurement(update);
    }

    /**
     * For position prints: the smoothed signal's distance goes unblended to the measured position
     * along with the new position.
     */
    public void update(Double _fingerPrint, int _freq, int _signal, 
            LatLong _position) {
        this.timestamp = System.currentTimeMillis();
        this.fingerPrint = _fingerPrint;
        this.frequency = _freq;
        this.rssi = LowpassFilter.lowpassFilter(this.rssi, _signal, filterAlpha);

        double currentDistance = calculateDistance(this.rssi, this.frequency, this.antennaOffset);
        measuredPosition.addMeasurement(_position, currentDistance);
    }
}
