/*
 * Tracks one station's distance estimate: each measurement replaces the estimate, records how far
 * it moved, and adds the previous estimate to a running total that getDeltaDistance averages.
 */
package com.dratetro.cps.wifi;

import com.dratetro.cps.helper.Utils;

public class WifiStation {

    private long sampleSize = 0;

    private double lastDistanceDifference;

    private double totalDistance;
    private double estimatedDistance;

    public WifiStation(double _estimatedDistance){
        this.estimatedDistance = _estimatedDistance;
    }

    public void addMeasurement(double update){
        // Example: estimate 5, then updates 7 and 6, give differences 2 and 1, total 12 and two
        // samples, so getDeltaDistance is 6; with no samples, 0.0/0 gives NaN.
        lastDistanceDifference = Utils.abs(estimatedDistance - update);
        totalDistance += estimatedDistance;
        estimatedDistance = update;
        sampleSize++;
    }

    public double getDeltaDistance() {
        return totalDistance / sampleSize;
    }

    public double getEstimatedDistance(){
        return estimatedDistance;
    }

    public double getLastDistanceDifference(){
        return lastDistanceDifference;
    }

    public long getSampleSize(){
        return sampleSize;
    }

    public void reset(double update){
        this.sampleSize=1;
        this.lastDistanceDifference = 0;
        this.totalDistance = estimatedDistance;
        this.estimatedDistance = update;

    }
}
