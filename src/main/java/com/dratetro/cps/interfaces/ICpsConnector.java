/*
 * Lets the host app supply beacon and Wi-Fi hotspot reference data and show a dialog when the
 * floor is ambiguous. The user's choice or dismissal comes back through
 * AmbigiousFloorDialogCallback. BeaconDataWrapper and WifiDataWrapper are plain holders whose
 * fields are set only in their constructors and read through getters. Each wrapper takes its
 * position either as a LatLong or as separate latitude and longitude, which it wraps in a new
 * LatLong.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

public interface ICpsConnector{
    BeaconDataWrapper[] getBeaconData();
    WifiDataWrapper[] getHotspotData();
    boolean showAmbigiousFloorDialog(AmbigiousFloorDialogCallback callback, int floor);
    interface AmbigiousFloorDialogCallback{
        /**
         * The selection is a boxed Integer, so null can be passed through.
         */
        void onAmbigiousFloorSelected(Integer newFloorSelection);
        void onDialogClosed();
    }
    class BeaconDataWrapper{
        private String uuid;
        private int major;
        private int minor;
        private LatLong latlong;
        private int floor;
        private double proximityRange;
        private double height;
        private double fcc;
        private String deviceType;

        /**
         * Major and minor arrive boxed and are unboxed into int fields, so a null for either
         * throws NullPointerException. The LatLong is stored as given and may be null.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, LatLong latlong, int floor, double proximityRange, double height, double fcc, String deviceType) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.latlong = latlong;
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = height;
            this.fcc = fcc;
            this.deviceType = deviceType;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public double getFcc() {
            return fcc;
        }

        /**
         * Boxes the int floor field, so the result is never null, unlike getFloor in other types
         * here.
         */
        public Integer getFloor() {
            return floor;
        }

        public double getHeight() {
            return height;
        }

        public LatLong getLatlong() {
            return latlong;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public double getProximityRange() {
            return proximityRange;
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * Same as the first constructor, including the unboxing of major and minor, but builds its
         * own LatLong from the two coordinates.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, double latitude, double longitude, int floor, double proximityRange, double height, double fcc, String deviceType) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.latlong = new LatLong(latitude, longitude);
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = height;
            this.fcc = fcc;
            this.deviceType = deviceType;
        }

        /**
         * For beacons without known placement the defaults are position (0.0, 0.0), height 2.5,
         * fcc 1.0 and an empty device type. So getLatlong and getDeviceType are never null for
         * objects built here.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, int floor, double proximityRange){
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.latlong = new LatLong(0.0, 0.0);
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = 2.5;
            this.fcc = 1.0;
            this.deviceType = "";
        }
    }
    class WifiDataWrapper{
        private String bssid;
        private double confidence;
        private LatLong latlong;
        private int floor;
        private double height;


        /**
         * Keeps the passed LatLong reference as is, so it may be null or shared with the caller.
         */
        public WifiDataWrapper(String bssid, double confidence, LatLong latlong, int floor, double height){
            this.bssid = bssid;
            this.confidence = confidence;
            this.latlong = latlong;
            this.floor = floor;
            this.height = height;
        }

        public String getBssid() {
            return bssid;
        }

        public double getConfidence() {
            return confidence;
        }

        public int getFloor() {
            return floor;
        }

        public double getHeight() {
            return height;
        }

        public LatLong getLatlong() {
            return latlong;
        }

        /**
         * Wraps the coordinates in a new LatLong owned by this wrapper, so getLatlong is never
         * null here.
         */
        public WifiDataWrapper(String bssid, double confidence, double latitude, double longitude, int floor, double height) {
            this.bssid = bssid;
            this.confidence = confidence;
            this.latlong = new LatLong(latitude, longitude);
            this.floor = floor;
            this.height = height;
        }
    }
}
