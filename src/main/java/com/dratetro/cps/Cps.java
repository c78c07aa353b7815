/*
 * Creates a PositionHandler from the given context, starts it on Core.executor, and exposes the
 * ICps operations by forwarding them to that handler or to the core it returns. loadPlugins first
 * drops any plugin whose gating boolean preference is not enabled. The nested UpdateSpeed enum
 * turns seven speed levels into interval numbers. The handler is state shared by these calls, so
 * construction must come first, and shutdownCPS, which tears it down and clears it, must come
 * last.
 */
package com.dratetro.cps;

import android.app.Activity;
import android.content.Context;

import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.handler.PositionHandler;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.networking.PRNGFixes;
import com.dratetro.cps.settings.PluginSettingsMananger;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

// Entry point of the positioning services; the last created instance is kept in INSTANCE.
public class Cps implements ICps {

    /**
     * Proximity controllers registered through this object, added and removed alongside their
     * handler registration.
     */
    private ArrayList proximityControllers = new ArrayList();

    private Context context;

    private PositionHandler positionHandler;
    public static Cps INSTANCE;

    /**
     * Constructor that takes a context, an activity and an CPS connector.
     */
    public Cps(Context context, Activity ac, ICpsConnector connector) {
        // The position handler is created by this(context), so the activity context and connector,
        // which are set on its core, can only be applied afterwards.
        this(context);
        setActivityContext(ac);
        setConnector(connector);
    }

    public Cps(Context context) {
        // The handler is obtained through PositionHandler.getPositionHandler and started by
        // handing it to Core.executor as a task; INSTANCE is assigned only at the end, after the
        // handler exists.
        PRNGFixes.apply();
        this.context = context;
        AndroidThreeTen.init(context);
        Configuration.loggingBaseContext = context;
        positionHandler = PositionHandler.getPositionHandler(this.context);
        Core.executor.execute(positionHandler);
        INSTANCE = this;
    }


    /**
     * Cloning always throws UnsupportedOperationException, so no second Cps can be made by
     * copying.
     */
    @Override
    public Object clone(){
        throw  new UnsupportedOperationException("Cloning is not supported at this point");
    }

    public enum UpdateSpeed {
        SLOWEST,
        SLOWER,
        SLOW,
        MEDIUM,
        FAST,
        FASTER,
        FASTEST;

        public static UpdateSpeed get(int ordinal) throws IllegalArgumentException {
            // Accepts ordinals 0 to 6: get(3) returns MEDIUM, while -1 or 7 throw
            // IllegalArgumentException with the index in the message.
            if (ordinal < 0 || values().length <= ordinal) {
                throw new IllegalArgumentException("Invalid UpdateSpeed index: " + ordinal);
            }
            return UpdateSpeed.values()[ordinal];
        }


        public static long getInterval(UpdateSpeed updateSpeed) {

            // A null speed is treated as MEDIUM, giving 750; slower levels give larger values, for
            // example SLOWEST gives 1500, twice MEDIUM, and FASTEST gives 75. The default branch
            // also falls back to MEDIUM.
            if (updateSpeed == null) {
                updateSpeed = UpdateSpeed.MEDIUM;
            }

            switch (updateSpeed) {
                case SLOWEST:
                    return 1500;
                case SLOWER:
                    return 1250;
                case SLOW:
                    return 1000;
                case MEDIUM:
                    return 750;
                case FAST:
                    return 375;
                case FASTER:
                    return 125;
                case FASTEST:
                    return 75;
                default:
                    return getInterval(UpdateSpeed.MEDIUM);
            }
        }
    }

    @Override
    public void disableOutsidePosition(boolean disabled) {
        // Methods that test the handler for null become no-ops after shutdownCPS; the others
        // dereference it and need a live handler.
        if(null != positionHandler)
            positionHandler.disableOutsidePosition(disabled);
    }

    @Override
    public void downloadRadioStationsWithIdentifier(String groupIdentifier) {
        positionHandler.downloadRadioStationsWithIdentifier(groupIdentifier);

    }

    @Override
    public void forceFloor(int i) {
        if (positionHandler != null) {
            positionHandler.forceFloor(i);
        }
    }


    @Override
    public void forcePosition(LatLong override, boolean isForced) {
        if (positionHandler != null) {
            positionHandler.forcePositionOverride(override, isForced);
        }
    }

    @Override
    public void forceReinitialization(int reset_type) {
        positionHandler.getCore().forceReinitialization(reset_type);
    }

    @Override
    public void forceTelocateServerAddress(String serverAddress) {
        if (null != positionHandler) {
            positionHandler.forceTelocateServerAddress(serverAddress);
        }
    }

    @Override
    public List<Plugins> getActivePlugins() {
        return positionHandler.getCore().getActivePlugins();
    }

    @Override
    public PluginSettingsMananger getPluginSettingsManager() {
        // Does not touch the handler; it only uses the stored context.
        return PluginSettingsMananger.getPluginSettingsMananger(this.context);
    }


    @Override
    public boolean isRegistered(PositionController pc) {
        return positionHandler.isRegistered(pc);
    }

    @Override
    public void loadPlugins(final Plugins... plugins) {

        // Maps plugins to the preference that gates them; plugins without an entry are never
        // filtered out.
        final Map<Plugins, Preferences> pluginPreferences = new HashMap<Plugins, Preferences>() {
            {
                put(Plugins.BLUETOOTH_LE_SCANNER, Preferences.POSITIONING_BLE);
                put(Plugins.NETWORK_POSITION, Preferences.POSITIONING_GNSS);
            }
        };

        for (Plugins plugin : plugins) {
            if (plugin == Plugins.BLUETOOTH_LE_SCANNER) {
                break;
            }
        }
        /* step detection is always gated by its preference */
        pluginPreferences.put(Plugins.STEP_DETECTION, Preferences.POSITIONING_STEP);


        Plugins[] filteredPlugins = FluentIterable.from(plugins).filter(new Predicate<Plugins>() {
            @Override
            public boolean apply(@NullableDecl Plugins plugin) {
                if (pluginPreferences.containsKey(plugin)) {
                    // A gated plugin passes only when its preference reads a non-null true. For
                    // example, with POSITIONING_BLE false, loadPlugins(BLUETOOTH_LE_SCANNER,
                    // STEP_DETECTION) hands the core STEP_DETECTION alone if POSITIONING_STEP is
                    // true, or nothing otherwise.
                    Boolean isEnabled = pluginPreferences.get(plugin).getBoolean(context);
                    return (isEnabled != null && isEnabled);
                }

                return true;
            }
        }).toArray(Plugins.class);

        // The filtered array may be empty, and it is still passed to the core.
        positionHandler.getCore().loadPlugins(filteredPlugins);
    }


    @Override
    public void pause() {
        if (positionHandler != null) {
            positionHandler.pause();
        }
    }


    @Override
    public void registerPositionController(PositionController positionController) {
        positionHandler.registerPositionChangeListener(positionController);
    }


    @Override
    public void registerProximityController(ProximityController pc) {
        // Kept locally and registered with the handler; unregisterProximityController reverses
        // both.
        proximityControllers.add(pc);
        positionHandler.registerProximityController(pc);
    }


    @Override
    public void registerWeatherDataProvider(IWeatherProvider weatherProvider) {
        positionHandler.getCore().registerWeatherDataProvider(weatherProvider);

    }


    @Override
    public void resetPositionType() {
        if (positionHandler != null) {
            positionHandler.resetPositionType();
        }
    }


    @Override
    public void resetPressureRelativity()
    {
        if (positionHandler != null) {
            positionHandler.resetPressureRelativity();
        }
    }


    @Override
    public void resume() {
        if (positionHandler != null) {
            positionHandler.unpause();
        }
    }

    @Override
    public void setActivityContext(Context applicationContext) {
        try {
        positionHandler.getCore().getComponentHolder().setContext(applicationContext);}catch (NullPointerException npe){}
    }


    public void setConnector(ICpsConnector connector) {
        try{
        positionHandler.getCore().setConnector(connector);}catch (NullPointerException npe){}
    }


    @Override
    public void shutdownCPS() {
        // Listeners are unregistered before teardown. Afterwards both the field and INSTANCE are
        // null, so resume does nothing, and calls such as getActivePlugins or
        // registerPositionController throw NullPointerException.
        positionHandler.unregisterAllPositionChangeListeners();
        positionHandler.teardown();

        positionHandler = null;
        INSTANCE = null;
    }


    @Override
    public void unloadPlugins(Plugins... plugins) {
        positionHandler.getCore().unloadPlugins(plugins);
    }


    @Override
    public void unregisterPositionController(PositionController positionController) {
        positionHandler.unregisterPositionChangeListener(positionController);
    }


    @Override
    public void unregisterProximityController(ProximityController pc) {
        // The handler is asked to drop the position controller obtained from pc, not pc itself,
        // before pc leaves the local list.
        positionHandler.unregisterPositionChangeListener(pc.getPositionController());
        proximityControllers.remove(pc);
    }


    @Override
    public boolean unregisterWeatherDataProvider(IWeatherProvider weatherProvider) {
        return positionHandler.getCore().unregisterWeatherDataProvider(weatherProvider);
    }


    @Override
    public void updateWeatherData(IWeather weatherData) {
        positionHandler.getCore().setWeather(weatherData);
    }

    @Override
    public void forcePosition(LatLong override, boolean isForced, int i) {
        if (positionHandler != null) {
            // Applies the position override and then forces floor i, combining the two
            // single-purpose calls; nothing happens without a handler.
            positionHandler.forcePositionOverride(override, isForced);
            positionHandler.forceFloor(i);
        }
    }
}
