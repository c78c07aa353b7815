/*
 * Gives plugins access to the core's state. Queries for position, provider position, floor,
 * relative height, bearing and inaccuracy go to the shared smelter, and weather queries go to the
 * core. The only write path is setOnPositionCallback, which keeps its own copy of the callback and
 * also passes it to the core's position controller. Map-matched validation always throws.
 */
package com.dratetro.cps.core;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IWeather;

/**Exchanges data between the core and its plugins, such as the
 * current position, floor, bearing and weather.*/
public class PluginConnector implements ICpsPluginConnector{

	private Smelter smelter;
	
	private final Core core;

	
	/**
	 * Package-private, so only code in this package can create a connector.
	 */
	PluginConnector(Smelter smelter, Core core) {
		super();
		this.smelter = smelter;
		this.core = core;
	}

	@Override
	public LatLong getCurrentPosition() {
		return this.smelter.getCurrentPosition();
	}

	@Override
	public LatLong getPositionOfPositionProvider(ICps.Plugins pluginProvider) {
		return this.smelter.getPositionOfPositionProvider(pluginProvider);
	}

	@Override
	public IOnPositionCallback getOnPositionCallback() {
		// Returns this connector's stored callback. This can differ from the position controller's
		// callback if the core's callback was changed some other way.
		return this.onPositionCallback;
	}

	private IOnPositionCallback onPositionCallback;
	@Override
	public void setOnPositionCallback(IOnPositionCallback callback) {
		// For a non-null callback, the controller is cleared first and then given the new
		// callback. For null, the registration below sets the controller's callback to null, so
		// both copies end up cleared.
		if(callback != null) this.core.unregisterOnPositionCallback();
		this.onPositionCallback = callback;
		this.core.registerOnPositionCallback(callback);
	}

	@Override
	public int getCurrentFloor() {
		return smelter.getFloor();
	}

	@Override
	public double getCurrentRelativeHeight() {
		return smelter.getRelativeHeight();
	}

	@Override
	public double getCurrentBearing() {
		return smelter.getBearing();
	}


	@Override
	public IWeather getCurrentWeather() {
		return this.core.getWeather();
	}

	@Override
	public boolean isValidMapMatchedPosition(LatLong position, int floor) {
		// Always throws, whatever the arguments, so callers must not depend on this check.
		throw new NotImplementedException();
	}
	
	/**
	 * Unchecked, so interface callers are not forced to declare or catch it.
	 */
	public static class NotImplementedException extends RuntimeException{
		private static final long serialVersionUID = 1L;
	}

	@Override
	public double getCurrentInaccuracy() {
		return smelter.getInaccuracy();
	}
}
