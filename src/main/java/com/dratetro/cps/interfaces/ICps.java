/*
 * Declares the public controls of the positioning system. These cover loading and unloading
 * plugins, forcing positions and floors, pausing, resuming and shutting down, weather data and its
 * providers, and registering position and proximity controllers. The nested Plugins enum gives
 * each plugin a short name and derives its class name under the plugins package from it. Factory
 * hands out the shared Cps.INSTANCE and creates a Cps when none exists. Its two-argument form also
 * installs the given context and connector on every call, even on an existing instance.
 */
package com.dratetro.cps.interfaces;

import android.content.Context;

import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.settings.PluginSettingsMananger;

import java.util.List;

public interface ICps {

    enum Plugins {
        BLUETOOTH_LE_SCANNER("BluetoothLEScanner"),
        COMPASS("Compass"),
        NETWORK_POSITION("NetworkPosition"),
        STEP_DETECTION("StepDetection"),
        WIFI_MEASURER("WifiMeasurer"),
        WIFI_MOVEMENT_CONTROLLER("WifiMovementController"),
        WIFI_POSITION("WifiPosition"),
        ULTRASONIC("TelocatePlugin"),
        WIFI_RTT("WifiRTT"),
        KALMAN_GYROSCOPE("AccGyroKal");

        public final String pluginName;

        Plugins(String pluginName) {
            this.pluginName = pluginName;
        }

        /**
         * Compares against the short name, not the constant name, and is case-sensitive. So
         * "WifiRTT" matches WIFI_RTT but "WIFI_RTT" and "wifirtt" do not, and null gives false.
         */
        public boolean equalsName(String otherName) {
            return otherName != null && pluginName.equals(otherName);
        }

        /**
         * Adds the package prefix, so WIFI_RTT gives "com.dratetro.cps.plugins.WifiRTT".
         */
        public String preparedName() {
            return "com.dratetro.cps.plugins." + pluginName;
        }

        /**
         * Prints the short name, so ULTRASONIC shows as TelocatePlugin, and valueOf cannot parse
         * this output back.
         */
        @Override
        public String toString() {
            return pluginName;
        }
    }

    void downloadRadioStationsWithIdentifier(String identifier);

    void setActivityContext(Context activityContext);

    void forceTelocateServerAddress(String address);

    void forceReinitialization(int floorMode);

    void disableOutsidePosition(boolean disable);

    void forcePosition(LatLong targetPosition, boolean disableFollowing);

    void forcePosition(LatLong targetPosition, boolean disableFollowing, int floor);

    void forceFloor(int floor);

    void resetPositionType();


    void shutdownCPS();

    void pause();

    void resume();

    void loadPlugins(Plugins... plugins);

    void unloadPlugins(Plugins... plugins);

    void updateWeatherData(IWeather weatherData);

    void registerWeatherDataProvider(IWeatherProvider weatherProvider);

    boolean unregisterWeatherDataProvider(IWeatherProvider weatherProvider);

    void registerPositionController(PositionController positionController);

    void unregisterPositionController(PositionController positionController);

    boolean isRegistered(PositionController positionController);

    void registerProximityController(ProximityController proximityController);

    void unregisterProximityController(ProximityController proximityController);

    PluginSettingsMananger getPluginSettingsManager();

    List<Plugins> getActivePlugins();

    void resetPressureRelativity();

    public class Factory {
        /**
         * If an instance exists it is returned as is and the passed context is ignored. Otherwise
         * a fresh Cps is built from that context.
         */
        public static Cps getInstance(Context activityContext) {
            return (Cps.INSTANCE != null) ? Cps.INSTANCE: new Cps(activityContext);
        }

        /**
         * When an instance exists, its context and connector are replaced before it is returned.
         * Otherwise a new Cps is made and then gets them the same way.
         */
        public static Cps getInstance(Context activityContext, ICpsConnector connector) {
            if (Cps.INSTANCE != null) {
                Cps.INSTANCE.setActivityContext(activityContext);
                Cps.INSTANCE.setConnector(connector);
                return Cps.INSTANCE;
            } else {
                // The new object is not kept here. The recursive call finds it through
                // Cps.INSTANCE, so the Cps constructor must set that field, or this recursion
                // never ends.
                new Cps(activityContext);
                return getInstance(activityContext, connector);
            }
        }
    }
}
