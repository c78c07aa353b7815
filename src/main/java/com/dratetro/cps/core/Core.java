package com.dratetro.cps.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.dratetro.Dratetro;
import com.dratetro.cps.Configuration;
import com.dratetro.cps.Cps;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.GnssDBHelper;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.networking.Connection;
import com.dratetro.cps.networking.NetworkConnector;
import com.dratetro.cps.networking.Request;
import com.dratetro.cps.plugins.NetworkPosition;
import com.dratetro.cps.weather.WeatherDataController;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/** Central part of CPS: owns the smelter, loads the plugins via the {@link PluginLoader}
 *  and receives their callbacks. Applications communicate with CPS via this class.
 */
public class Core{
	
	private static final String TAG = Core.class.getSimpleName();

	/*** The most recently created instance */
	protected static Core INSTANCE = null;
	
	private final CacheDBAdapter cacheDb;
	
	private final GnssDBHelper gnssDbHelper;

	private final NetworkConnector networkConnector;
	
	private final Smelter smelter;
	
	private final WeakReference<Context> contextRef;
	
	/**Shared thread pool */
	public static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
	
	private ICpsConnector connector;
	
	/**this is a list of loaded plugins, to check before anything else
	 * and know what plugins to pause.*/
	ArrayList<ICps.Plugins> plugins = new ArrayList<>();
	
	private PluginLoader pluginLoader = null;
	
	private PositionController positionController;

	private ComponentHolder componentHolder = null;

	//Weather
	private IWeather weather = null;
	private IWeatherProvider weatherProvider = null;

	//floors on which network positions are accepted, null accepts all
	private Set<Integer> floors;

	public Core(Context context) {
		// INSTANCE is set first because the static handler writes hotspots through
		// INSTANCE.cacheDb.
		INSTANCE = this;
		this.contextRef = new WeakReference<>(context);
		this.cacheDb = new CacheDBAdapter(context);
		this.gnssDbHelper = new GnssDBHelper(context);
		this.networkConnector = new NetworkConnector(context);
		// The smelter must exist before requestWifiData, which asks it for the current position.
		this.smelter = new Smelter(this);
		//Request WiFi data for the current position
		requestWifiData();
		//init smelter barometer
		SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor barometerSensor = null;
		if(sensorManager != null) {
			barometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		}
		// The barometer flag is only ever switched on here, and only when a pressure sensor
		// exists.
		if(barometerSensor != null) {
			smelter.setBarometerAvailable(true);
		}
	}
	
	/** Receives the results of WiFi data requests and stores received hotspots in the cache. */
	public static Handler handler = new Handler(message -> handleMessage(message));

	/**
	 * Only messages with arg1 of -1 are consumed. Anything else returns false and falls through to
	 * the Handler's own handling. For GetWifiData msg.obj is DownloadService's reply Request.
	 */
	private static boolean handleMessage(Message msg) {
		if (msg.arg1 == -1) {
			switch(Configuration.MessageType.get(msg.arg2)) {
				case GetWifiData:
					INSTANCE.cacheDb.addHotSpot(hotspotsOf(((Request) msg.obj).getJson()));
					return true;
				case WriteWiFiData:
					return true;
			}
		}
		return false;
	}
	
	/** The hotspots of a reply {"success": 1, "response": {"getWifiData": [{"bssid", "lat", "lon", "confidence"}, ...]}}; none if it failed. */
	static Hotspot[] hotspotsOf(JSONObject reply) {
		JSONObject response = reply == null ? null : reply.optJSONObject("response");
		JSONArray list = response == null ? null : response.optJSONArray(Connection.DratetroApiUrl.GetWiFiData.getMethod().getMethodName());
		Hotspot[] hotspots = new Hotspot[list == null ? 0 : list.length()];
		for (int i = 0; i < hotspots.length; i++) {
			JSONObject h = list.optJSONObject(i);
			hotspots[i] = new Hotspot(h.optString("bssid"), new LatLong(h.optDouble("lat"), h.optDouble("lon")), h.optDouble("confidence"));
		}
		return hotspots;
	}

	private void requestWifiData() { 
		this.networkConnector.getWifiData(handler, this.getCurrentPosition(), Configuration.getDeviceName());
	}
	
	private void sendWifiData() {
        this.networkConnector.sendWifiData(handler, null, Configuration.getDeviceName());
	}

	/**
	 * This returns the core's corresponding smelter's current position as a LatLong object
	 * @return the smelter's position following this core
	 */
	public LatLong getCurrentPosition() {
		return this.smelter.getCurrentPosition();
	}
	
	public double getInaccuracy() {
		return this.smelter.getInaccuracy();
	}

	/** @return the smelter's relative height */
	public double getRelativeHeight() {
		return this.smelter.getRelativeHeight();
	}

	/** @return the smelter's bearing */
	public double getBearing() {
		return this.smelter.getBearing();
	}
	
	/**
	 * @return smelter-instance's current floor
	 */
	public Integer getFloor() {
		return this. smelter.getFloor();
	}


	/** @return Current position type source from {@link IOnPositionCallback} */ 
	public IOnPositionCallback.PositionType getPositionType() {
		return this.smelter.getCurrentPositionType();
	}

	/** Resets the current position type */
	public void resetPositionType(){
		this.smelter.clearPositionType();
	}

    /** Returns an Instance of BeaconDataHelper.class holding all Calculated Ibeacon Data
     * @return the beacon data of the connector, or null if none can be found.
     * */
    public BeaconDataHelper getBeaconData() {
        // A ClassCastException from the connector ends in null, just like a connector that reports
        // no beacon data.
        if (this.contextRef != null && this.connector != null) {
            try {
                ICpsConnector.BeaconDataWrapper[] beaconData = connector.getBeaconData();
                if (beaconData != null ) {
                	return new BeaconDataHelper(beaconData);
				}
            } catch (ClassCastException e) {  }
        }
        return null;
    }

	public void resetPressureRelativity() {
		this.smelter.resetPressureRelativity();
	}

	public ComponentHolder getComponentHolder() {
		if(componentHolder == null) {
			componentHolder = new ComponentHolder();
		}
		return componentHolder;
	}

	public ICpsConnector getConnector() {
		return this.connector;
	}

	/** Returns a valid Android Context for any Activity using CPS. This way a CPS user can perform actions that require
	 * a context (e.g. Getting system services) without performing any context casting.*/
	public Context getContext() {
		return this.contextRef.get();
	}

	/** Removes the callback registered at the {@link PositionController}. */
	public void unregisterOnPositionCallback(){
		this.getPositionController().setOnPositionCallback(null);
	}

	/**Register the passed IOnPositionCallback object to {@link PositionController}. */
	public void registerOnPositionCallback(IOnPositionCallback callback) {
		this.getPositionController().setOnPositionCallback(callback);
	}
	
	/**Gets (creates if necessary) a {@link PositionController}.
	 *  @see PositionController */
	private PositionController getPositionController() {
		// Created once with FAST speed. It is registered with Cps only if Cps.INSTANCE exists at
		// that first call.
		if(positionController == null) {
			positionController = new PositionController();
			positionController.setUpdateSpeed(Cps.UpdateSpeed.FAST);
			if(Cps.INSTANCE != null) {
				Cps.INSTANCE.registerPositionController(positionController);
			}
		}
		return positionController;
	}
	
	/**
	 * Requests WiFi data via the {@link NetworkConnector}, for the given identifier or,
	 * if it is null, for the current position.
	 * See {@link Core#requestWifiData()} for further information.
	 * @param identifier The identifier to request WiFi data for.
	 */
	public void downloadRadioStationsWithIdentifier(String identifier){
		// A null identifier falls back to the smelter's current position, as in requestWifiData.
		if (this.networkConnector != null && handler != null){
		    if (identifier == null) this.networkConnector.getWifiData (handler, this.getCurrentPosition(), Configuration.getDeviceName());
		    else this.networkConnector.getWifiData (handler, identifier, Configuration.getDeviceName());
		}
	}


	/** Sends the gathered WiFi data, unloads all plugins and stops the weather updates.
	 * Only call this method if the current activity will end using CPS' functionalities
	 */
	public void teardown() {
		// WiFi data is sent before plugins are unloaded and the context is cleared. After this,
		// getContext returns null.
		this.sendWifiData();

		if(pluginLoader != null) {
			pluginLoader.unloadAll();
			pluginLoader = null;
		}

		WeatherDataController.teardown();

		this.contextRef.clear();
	}

    /** Adds a callback with beacon data to the BluetoothLEScanner.
     * @see IBeaconProximityCallback
     */
    public void addProximityCallback(IBeaconProximityCallback callback, ICpsConnector.BeaconDataWrapper data){
        // Needs start() to have run first, because pluginLoader is null until then. The same holds
        // for every pluginLoader call below.
        try {
            pluginLoader.communicate(getPluginClassName("BluetoothLEScanner"), "addProximityCallback",
                    new Class[]{IBeaconProximityCallback.class, ICpsConnector.BeaconDataWrapper.class}, callback, data);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // registration failed, ignored
        }
    }

    /** Adds a callback to the BluetoothLEScanner.
     * @see IBeaconProximityCallback
     * */
    public void addProximityCallback(IBeaconProximityCallback callback) {
        try {
            pluginLoader.communicate(getPluginClassName("BluetoothLEScanner"), "addProximityCallback",
                    new Class[]{IBeaconProximityCallback.class}, callback);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // registration failed, ignored
        }
    }

    /** Removes a callback to the BluetoothLEScanner.
     * @see IBeaconProximityCallback
     * */
    public void removeBeaconProximityCallback(IBeaconProximityCallback callback) {
        try {
            pluginLoader.communicate(getPluginClassName("BluetoothLEScanner"), "removeProximityCallback",
                    new Class[]{IBeaconProximityCallback.class}, callback);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {

        }
    }

	public IDebuggable getDebuggableObject() {
		return this.smelter.getDebuggableObject();
	}

    public Map<String, Beacon> getAllScannedBeacons(){
        Map<String, Beacon> beacons = null;
        try {
            // The scanner's result is cast to HashMap and wrapped for synchronized access. Returns
            // null when the plugin call fails.
            beacons = Collections.synchronizedMap((HashMap<String, Beacon>)pluginLoader.
                    communicate(getPluginClassName("BluetoothLEScanner"), "getAllScannedBeacons", new Class[0]));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // no beacons available
        }
        return beacons;
    }

	/**this forces the core instance to get to a specific floor.*/
	public void forceFloor(int floor) {
		try {
            // The int is boxed to match the Integer parameter type. The smelter floor is forced
            // even when this call fails.
            pluginLoader.communicate(getPluginClassName("BluetoothLEScanner"), "forceFloor",
                    new Class[]{Integer.class}, floor);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // the scanner could not be forced, the smelter still is
        }
		this.smelter.forceFloor(floor);
	}

	/**This forcefully sets the position to a specific point.*/
	public void forcePositionOverride(LatLong position, boolean doWifiMeasurements) {
		this.smelter.forceCurrentPosition(position);
		if(doWifiMeasurements)startWifiMeasurement(position);
	}

	private void startWifiMeasurement(LatLong position){
        try {
			// Unlike the other plugin calls, this one also catches IllegalArgumentException and
			// prints the trace.
			pluginLoader.communicate(getPluginClassName("WifiMeasurer"),"runWifiMeasurement",
                    new Class[]{LatLong.class},
                    position);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/** Starts the smelter's override window for the given time.*/
	public void forceReinitialization(int seconds){
		this.smelter.startOverrideWindow(seconds);
	}

	public void pausePlugins() {
		pluginLoader.pausePlugins();
	}
	
	public void unpausePlugins() {
		pluginLoader.unpausePlugins();
		// Resuming opens a 15-second override window on the smelter.
		this.smelter.startOverrideWindow(15);
	}

	public void disableOutsidePosition(boolean disable){
		Configuration.IS_OUTSIDE_POSITION_DISABLED = disable;
	}
	
	/**Unloads specified plugins. They can still be loaded
	 * individually from {@link PluginLoader}*/
	public synchronized void unloadPlugins(ICps.Plugins... plugins) {
		for(ICps.Plugins plugin : plugins) {
			pluginLoader.unloadPlugin(plugin.preparedName ());
			this.plugins.remove(plugin);
		}
	}
	
	/** Loads the defined plugins.
	 *  @see ICps.Plugins */
	public synchronized void loadPlugins(ICps.Plugins... plugins) {
		// Each callback is looked up by name and exact parameter types with getDeclaredMethod.
		// Renaming a callback below, or changing its parameters, makes its plugin silently skip
		// loading.
		Method callback;
		for(ICps.Plugins pl : plugins) {
			// Duplicates in the arguments, or plugins already loaded, are skipped by pluginName.
			if(!this.hasPlugin(pl.pluginName)) {
				// The plugin is listed before loading. A failed method lookup still leaves it
				// counted by hasPlugin.
				this.plugins.add(pl);
				try{
					switch(pl) {
						case WIFI_MOVEMENT_CONTROLLER:
							callback = getClass().getDeclaredMethod("WifiMovementCallback", UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case WIFI_POSITION:
							callback = getClass().getDeclaredMethod("WiFiPositionCallback", LatLong.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case BLUETOOTH_LE_SCANNER:
                            callback = getClass().getDeclaredMethod("BeaconPositionCallback", LatLong.class, Double.class, Integer.class, Boolean.class, Integer.class, UUID.class);
                            pluginLoader.load(new String[] {pl.preparedName ()}, callback);
                            break;
						case STEP_DETECTION:
							callback = getClass().getDeclaredMethod("StepDetectionCallback", Double.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case COMPASS:
							callback = getClass().getDeclaredMethod("CompassCallback", Double.class, Double.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case NETWORK_POSITION:

							// GNSS positions are limited to the floors stored for the current
							// guide. NetworkPositionCallback then drops positions from other
							// floors.
							floors = new GnssDBHelper(getContext()).getFloors(Dratetro.INSTANCE.getGuide().getValue().getId());
							Timber.i("Restricting GNSS positions to floors: %s", floors);

							callback = getClass().getDeclaredMethod("NetworkPositionCallback", LatLong.class, Float.class, NetworkPosition.PositionType.class, Boolean.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case WIFI_MEASURER:
							callback = getClass().getDeclaredMethod("WifiMeasurerCallback", Hotspot.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case ULTRASONIC:
							callback = getClass().getDeclaredMethod("UltrasonicCallback", LatLong.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						case WIFI_RTT:
							callback = getClass().getDeclaredMethod("WifiRttCallback", LatLong.class, Float.class, UUID.class);
							pluginLoader.load(new String[] {pl.preparedName ()}, callback);
							break;
						default:
							break;
					}
				}catch (NoSuchMethodException e){
					// the plugin is not loaded
				}
			}
		}

		//If the user has WiFi off, stop the wifi movement lock.
		checkWifiState();

		//get the smelter's current position
		LatLong phonePosition = getCurrentPosition();
		LatLong initPos = new LatLong(0,0);
		//fall back to (0, 0) if there is no position yet
		if(phonePosition != null){
			initPos = phonePosition;
		}
		// Re-seeds the smelter with its own position, or (0, 0) when it has none, without a WiFi
		// measurement.
		this.forcePositionOverride(initPos, false);
	}

	/** Checks all constants to see if the plugin has already been loaded onto the core.*/
	private boolean hasPlugin(String plugName) {
		for(ICps.Plugins instance : this.plugins) {
			if(instance.pluginName.equals(plugName)) return true;
		}
		return false;
	}
	
	/*** This method disables wifi movement lock when the user has wifi off */
	private void checkWifiState() {
		// Needs the context, so it must not run after teardown.
		final WifiManager wifiMgr = (WifiManager)this.contextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiMgr != null) {
			if(!wifiMgr.isWifiEnabled()) {
				this.smelter.disableWifiMovementLock();
			}
		}
	}
	
	public void forceTelocateServerAddress(String address) {
		if(address != null) {
			// Only reaches the ultrasonic plugin when it is active. A null address does nothing.
			if(this.getActivePlugins().contains(ICps.Plugins.ULTRASONIC)) {
				try {
					pluginLoader.communicate(ICps.Plugins.ULTRASONIC.preparedName(), "setServerAddress", new Class[]{String.class}, address);
				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					// the address is not set
				}
			}
		}
	}

	public List<ICps.Plugins> getActivePlugins() {
		// Returns the live list, not a copy; changes made by a caller affect hasPlugin.
		return this.plugins;
	}

	/*** Called by the WiFi position plugin */
	public void WiFiPositionCallback(final LatLong pos, UUID id) {
		smelter.setValidPosition(id);
		smelter.addNewWifiPosition(id, pos);
	}


    /**
     * Called by the BluetoothLEScanner plugin with a new position, floor or both.
     * @param pos The position of the device.
     */
    public void BeaconPositionCallback(final LatLong pos, Double dev, Integer floor, Boolean setFloor, Integer reinitHeight, UUID id) {
		// reinitHeight is unboxed, so it must not be null. A value of 1 opens a 10-second override
		// window.
		if (reinitHeight == 1) smelter.startOverrideWindow(10);

        // The floor is applied before the position. A null setFloor counts as false.
        if (floor != null){
			boolean originFloor = setFloor!=null && setFloor == true;
            smelter.insertNewFloor(id, floor, originFloor);
        }

		if (pos!=null && dev!=null){
            smelter.setValidPosition(id);
            smelter.addNewBeaconPosition(id, pos, dev);
		}
    }

	public void CompassCallback(Double heading, Double pressure, UUID id) {
		// Pressure is optional. The heading is always inserted, and the source's position is
		// marked invalid.
		if(pressure != null) smelter.insertPressure(pressure.floatValue());

		smelter.setInvalidPosition(id);
		smelter.insertBearing(id, heading);
	}

    public void StepDetectionCallback(Double stepLength, UUID id) {
		smelter.setValidPosition(id);
		// One step of the given length along the smelter's current bearing.
		smelter.insertBearingAndDistance(id, this.getBearing(), stepLength);
	}

    public void WifiMovementCallback(UUID id){
		smelter.setInvalidPosition(id);
		smelter.hadWifiMovement(id);
    }

    public void WifiRttCallback(LatLong coordinate, Float accuracy, UUID id){
      	if (coordinate!=null) {
            smelter.setValidPosition(id);
            smelter.addNewWifiRttPosition(id, coordinate, accuracy);
        }
    }

    public void UltrasonicCallback(LatLong coordinate, UUID id){
      	if (coordinate!=null) {
            smelter.setValidPosition(id);
            // Ultrasonic positions always get a fixed deviation of 0.2.
            smelter.insertNewPositionAndDeviation(id, coordinate, 0.2);
        }
    }

    public void NetworkPositionCallback(LatLong coordinate, Float accuracy, NetworkPosition.PositionType type, Boolean underground, UUID id) {

			// Early exit if this position is retrieved while on a floor we're not supposed to record and a floors set has been requested
			if( floors != null && !floors.contains( this.getFloor() ) ) return;

			// The position is inserted either way. Accuracy and underground are unboxed, so both
			// must be non-null.
			smelter.insertNewPositionAndDeviation(id, coordinate, accuracy, type);
			// Marked valid only when accuracy is under 10 or the device is underground.
			if (accuracy < 10 || underground){
				smelter.setValidPosition(id);
			} else{
				smelter.setInvalidPosition(id);		
			}

    }

    public void WifiMeasurerCallback(Hotspot hotspot, UUID id){
    	smelter.setInvalidPosition(id);
		// Wraps the single hotspot in an array to reuse the bulk cache insert.
		cacheDb.addHotSpot(new Hotspot[] {hotspot});
    }
	
	public void setConnector(ICpsConnector connector) {
		this.connector = connector;
	}
	
	private String getPluginClassName(String str) {
		return "com.dratetro.cps.plugins." + str;
	}

	public void start() {
		pluginLoader = new PluginLoader(this.contextRef.get(), smelter, this);
	}

	//Weather
	public void setWeather(IWeather weather) {
		this.weather = weather;
	}

	public IWeather getWeather() {
		return this.weather;
	}

	public boolean unregisterWeatherDataProvider(IWeatherProvider registeredWeatherDataProvider) {
		if(this.weatherProvider != null) {
			// Clears the provider only when it equals the registered one, and reports whether it
			// did.
			if(this.weatherProvider.equals(registeredWeatherDataProvider)) {
				this.weatherProvider = null;
				return true;
			}
		}
		return false;
	}

	public void registerWeatherDataProvider(IWeatherProvider provider) {
		// A different previous provider is told it was replaced. The same provider is re-scheduled
		// without notice.
		if(this.weatherProvider != null) {
			if(!this.weatherProvider.equals(provider)) {
				this.weatherProvider.providerWasUnregistered();
			}
		}
		this.weatherProvider = provider;
		// The provider must be non-null; its interval drives the weather schedule.
		WeatherDataController.schedule(this, provider.weatherUpdateInterval());
	}

	public IWeatherProvider getWeatherDataProvider() {
		return this.weatherProvider;
	}
}
