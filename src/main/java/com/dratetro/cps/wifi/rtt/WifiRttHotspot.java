/*
 * Holds a fixed position, distance, accuracy and optional floor for an RTT hotspot and exposes
 * them through Positionable. Each instance gets a random UUID as its identifier, so hotspots with
 * equal data still get distinct identifiers; the height is always 2.
 */
package com.dratetro.cps.wifi.rtt;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.helper.LatLong;

import java.util.UUID;

public class WifiRttHotspot extends Positionable{

    private LatLong position;
    private double accuracy = 0;
    private double distance = 0;
    /**
     * May be null; getFloor returns it as given.
     */
    private Integer floor = null;
    private String uniqueIdentifier;


    public WifiRttHotspot(LatLong position, double distance, double accuracy, Integer floor) {
        this.position = position;
        this.distance = distance;
        this.accuracy = accuracy;
        this.floor = floor;
        this.uniqueIdentifier = UUID.randomUUID().toString();
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public Integer getFloor() {
        return this.floor;
    }

    @Override
    public LatLong getLatLong() {
        return this.position;
    }

    @Override
    public String getUniqueIdentifier() {
        return this.uniqueIdentifier;
    }

    @Override
    public double getHeight() {
        return 2;
    }
}
