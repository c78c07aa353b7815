package com.dratetro.app.android.dratetro.core;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.listener.ProximityController;

import io.reactivex.Observer;

/**
 * Provides a common interface for the dratetro manager.
 */
public interface IDratetroManager {
    /**
     * There are only 3 States for the Android App to care about.
     *
     */
    public enum AndroidState {
        /**
         * In this state, Android hasn't even created an Activity for the App
         */
        INITIALIZING,

        /**
         * In this state, exactly one Activity is visible, connected to the IDratetroManager.
         */
        FOREGROUND,

        /**
         * In this state, no Activity is connected to the IDratetroManager.
         */
        BACKGROUND
    }
    /**
     * Different States of this App. A State should only be set if the previous listed State is reached.
     */
    public enum State {
        /*
         * In this State, the app is initialising
         */
        INITIALISING,

        /**
         * In this State, we need to get data
         */
        GETTING_DATA,

        /**
         * In this State, the data is available
         */
        DATA_AVAILABLE,

        /**
         * In this State, a map is available
         */
        MAP_AVAILABLE,

    }
    /**
     * Retrieve the current CPS object.
     *
     * @return The current {@link ICps} object.
     */
    public ICps getCps();

    /**
     * Retrieve the current DataHub object.
     *
     * @return The current DataHub.
     */
    @Deprecated
    public DataHub getDataHub();

    /**
     * Retrieve the current State
     *
     * @return Current State
     */
    State getCurrentState();

    void setCurrentState(State state);

    /**
     * Retrieve the current tag.
     *
     * @return The current tag, or null if there is none.
     */
    @Nullable
    public Tag getCurrentTag();

    /**
     * Retrieve the current location.
     *
     * @return The current location.
     */
    public LatLong getPosition();
    /**
     * Check if the Bluetooth adapter is currently enabled.
     *
     * @return True, if Bluetooth is enabled, false otherwise.
     */
    boolean isBluetoothAdapterEnabled();

    /**
     * Retrieve the lifecycle controller
     *
     * @return The lifecycle controller
     */
    ADratetroLifecycleController getLifecycleController();

    /**
     * Retrieve the current pin
     *
     * @return The current pin, or null
     */
    @Nullable
    Uri getCurrentPin();

    /**
     * Retrieve the current floor as a plain int; this interface defines no null or "no floor"
     * value for it.
     */
    int getCurrentFloor();

    /**
     * Open a guide.
     *
     * @param url The URL of the guide.
     */
    void openGuide(Uri url, @Nullable Observer<Frontend.Guide> observer, ADratetroLifecycleController.Callback callback);

    /**
     * Retrieve the current ProximityController.
     *
     * @return The current ProximityController.
     */
    public ProximityController getProximityController();

    /**
     * Check if Bluetooth Low Energy is enabled.
     *
     * @return True, if BLE is enabled, false otherwise.
     */
    boolean isBLEEnabled();

}
