package com.dratetro.cps.handler;

import android.content.Context;
import android.os.Looper;

import com.dratetro.cps.Cps;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;

import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.Map;

/**
 * The PositionHandler constitutes the middle layer between core and your application.
 * It polls its own Core entity for position, bearing, height and beacon changes and forwards them
 * to the registered {@link PositionController} and {@link ProximityController} instances.
 *
 * You can forcefully set a position by calling {@link #forcePositionOverride(LatLong, boolean)}.
 */
public class PositionHandler implements Runnable {

	/**
	 * The PositionHandler instance reference
	 */
	private static PositionHandler instance;
	/**
	 * The list of {@link PositionController} that is reachable by any callback.
	 */
	private final LinkedList<PositionController> positionControllers = new LinkedList<PositionController>();
	/**
	 * The list of {@link ProximityController} that is reachable by any callback.
	 */
	private final LinkedList<ProximityController> proximityControllers = new LinkedList<ProximityController>();
	/**
	 * The reference to the Core instance.
	 */
	private final Core core;
	/**
	 * The activity state
	 */
	private volatile boolean paused, running;

	/**
	 * The default constructor. Only to be invoked if the {@link PositionHandler#instance} is null
	 * @param applicationContext
	 */
	private PositionHandler(Context applicationContext) {
		// Both flags belong to this handler, so a torn down handler's loop ends even when a new
		// handler is already running.
		paused = false;
		running = true;

		// Looper.prepare throws if the thread already has a Looper, hence the check; the
		// constructing thread then has a Looper before Core is created.
		if (Looper.myLooper() == null)
			Looper.prepare();

		this.core = new Core(applicationContext);
		core.start();
	}
	
	/**
	 * Every member is compared and then stored, even after an earlier one has already changed,
	 * because |= does not short-circuit. Returns true if any value differed.
	 */
	private boolean updateValues(PositionController positionController, String[] members, Class<?>[] classes, Object[] args)
	{
		boolean changed = false;
		for(int i=0; i < members.length; i++)
		{
			changed |= positionController.compareToValue(members[i], args[i], classes[i]);
			positionController.put(members[i], args[i] );
		}
		return changed;
	}
	
	/**
	 * Values are compared and stored only once the interval has elapsed, so they are compared with
	 * the last delivered ones and a change within the interval is delivered after it (it would be
	 * lost if the values then stayed). The difference must exceed the interval; equal is not
	 * enough.
	 */
	private boolean updateIfIntervalElapsed(PositionController positionController, String[] members, Class<?>[] classes, Object... args)
	{
		boolean lastUpdateElapsed = 
				(System.currentTimeMillis() - positionController.getLastUpdated()) 
				> Cps.UpdateSpeed.getInterval(positionController.getUpdateSpeed());
		return lastUpdateElapsed && updateValues(positionController, members, classes, args);
	}

	/**
	 * Called in order to notify the {@link ProximityController} about beacon distance changes
	 * @param map of type {@link Map} with {@link Beacon} values
	 */
	private void notifyProximityControllers(Map<String, Beacon> map) {
		// A null map means no beacons arrived with this poll.
		if (map == null) {
			/**
			 * leave method if no beacons are sent via callback
			 */
			
			return;
		}
		if (this.proximityControllers.size() == 0) {
			/**
			 * leave method if there is no registered {@link ProximityController}
			 */
			return;
		}
		for (int i = 0; i < this.proximityControllers.size(); i++) {
			ProximityController proximityController = this.proximityControllers.get(i);
			if (proximityController == null) {
				/**
				 * unregister {@link ProximityController}
				 */
				removeProximityControllerAt(i--);
			} else if (proximityController.isBeaconDataUpdateable()) {
				/**
				 * update beacon events
				 */
				proximityController.updateEventsByBeaconDistance(map);
			}
		}
	}

	/**
	 * Called in order to notify the PositionChangeListener about a bearing change
	 * @param newBearing The new bearing
	 */
	private void notifyBearingChanged(double newBearing) {
		if (this.positionControllers.size() == 0) 
			return;
		
		for(int i=0; i < this.positionControllers.size(); i++) {
			PositionController positionController = this.positionControllers.get(i);
			if (positionController == null) 
				removePositionControllerAt(i--);
			else if (updateIfIntervalElapsed(positionController, 
							new String[]{"bearingDesc"}, 
							new Class<?>[]{Double.class}, newBearing))
				positionController.onBearingChanged(newBearing);
		}
	}

	/**
	 * Called in order to notify the PositionChangeListener about a height change
	 * @param newHeight The new height
	 */
	private void notifyHeightChanged(double newHeight) {
		if (this.positionControllers.size() == 0) 
			return;
		
		for(int i=0; i < this.positionControllers.size(); i++) {
			PositionController positionController = this.positionControllers.get(i);
			if (positionController == null) 
				removePositionControllerAt(i--);
			else if (updateIfIntervalElapsed(positionController, 
					new String[]{"relativeHeightDesc"},
					new Class<?>[]{ Double.class }, newHeight))
				positionController.onHeightChanged(newHeight);
		}
	}

	/**
	 * Called in order to notify the PositionChangeListener about movement.
	 * @param latLong The new position
	 * @param bearing
	 * @param height
	 * @param inaccuracy
	 * @param floor
	 * @param positionType
	 */
	private void notifyPositionChanged(LatLong latLong, double bearing, double height, double inaccuracy, Integer floor, IOnPositionCallback.PositionType positionType) {
		if (this.positionControllers.size() == 0) 
			return;
		
		for(int i=0; i < this.positionControllers.size(); i++) 
		{
			PositionController positionController = this.positionControllers.get(i);
			if (positionController == null)
				removePositionControllerAt(i--);
			else if (updateIfIntervalElapsed(positionController, 
					new String[]{"currentPositionDesc", "bearingDesc", "relativeHeightDesc", "inaccuracyDesc", "floorDesc", "positionTypeDesc"}, 
					new Class<?>[]{ LatLong.class , Double.class , Double.class , Double.class , Integer.class, IOnPositionCallback.PositionType.class },
					latLong, bearing, height, inaccuracy, floor, positionType))
				positionController.onPositionChanged(latLong, bearing, height, inaccuracy, floor, positionType);
		}
	}

	/**
	 * Called in order to unregister a {@link PositionController} at a given index inside a LinkedList
	 * @param index
	 */
	private synchronized void removePositionControllerAt(int index) {
		this.positionControllers.remove(index);
	}

	/**
	 * PositionHandler instance can only be created by calling this method.
	 * If the PositionHandler instance is null, this method creates it and starts the running core.
	 * @param applicationContext
	 * @return PositionHandler instance
	 */
	public static PositionHandler getPositionHandler(Context applicationContext) {
		// The context is used only when the instance is first created and is ignored afterwards.
		// After teardown clears instance, the next call builds a new handler and a new Core.
		if (instance != null)
			return instance;
		
		return instance = new PositionHandler(applicationContext);
	}

	/**
	 * Called in order to unregister a {@link ProximityController} at a given index inside a LinkedList
	 * @param index
	 */
	private synchronized void removeProximityControllerAt(int index) {		
		this.proximityControllers.remove(index);
	}

	/**
	 * Enables or disables positioning outside in the core
	 * @param disableOutSidePositioning
	 */
	public void disableOutsidePosition(boolean disableOutSidePositioning) {
		this.core.disableOutsidePosition(disableOutSidePositioning);
	}

	/**
	 * Lets the core download the radio stations for the given identifier
	 * @param uuiIdentifier 
	 */
	public void downloadRadioStationsWithIdentifier(String uuiIdentifier) {
		if (this.core != null) {
			this.core.downloadRadioStationsWithIdentifier(uuiIdentifier);
		}
	}
	
	/**
	 * Fix the floor by enforcing a floor
	 * @param forcedFloor
	 */
	public void forceFloor(int forcedFloor) {
		if (core != null) {
			core.forceFloor(forcedFloor);
		}
	}

	/**
	 * Invoke in order to forcefully set the position.
	 * The registered controllers are notified with the forced position right away.
	 * @param latLong The new location
	 * @param lifeCycleBound 
	 */
	public void forcePositionOverride(LatLong latLong, boolean lifeCycleBound) {
		// Runs on the caller's thread. The forced position goes through the same change and
		// interval check as polled positions, so it is delivered only if that check passes.
		if (core != null) {
			core.forcePositionOverride(latLong, lifeCycleBound);
			synchronized (this) {
				notifyPositionChanged(latLong, core.getBearing(), core.getRelativeHeight(), core.getInaccuracy(), core.getFloor(), IOnPositionCallback.PositionType.IS_FORCED_POSITION);
			}
		}
	}

	/**
	 * Forces the core to use the supplied server address.
	 * @param forceServerUrl The server address
	 */
	public void forceTelocateServerAddress(String forceServerUrl) {
		if (core != null) {
			core.forceTelocateServerAddress(forceServerUrl);
		}
	}

	public Core getCore() {
		return this.core;
	}

	/**
	 * Indicates if the supplied {@link PositionController} is already registered
	 * @param positionController {@link PositionController} instance
	 */
	public synchronized boolean isRegistered(PositionController positionController) 
	{
		return this.positionControllers.contains(positionController);
	}

	/**
	 * Only sets the flag. The run loop reaches wait() on its next pass.
	 */
	public void pause() {
		paused = true;
		getCore().pausePlugins();
	}

	public synchronized void registerBeaconListener() {
		
	}

	public synchronized void registerPositionChangeListener(PositionController positionController) {
		this.positionControllers.add(positionController);
	}

	/**
	 * The proximity controller's own PositionController is registered too, so it receives position
	 * updates. unregisterProximityController does not remove it; it stays registered until
	 * unregistered separately.
	 */
	public synchronized void registerProximityController(ProximityController proximityController) {
		registerPositionChangeListener(proximityController.getPositionController());
		proximityController.injectCore(getCore());
		this.proximityControllers.add(proximityController);
	}

	public void resetPositionType() {
		if (core != null) {
			core.resetPositionType();
		}
	}
	
	/**
	 * Resets the pressure offset in the core
	 */
	public void resetPressureRelativity() {
		if (core != null) {
			core.resetPressureRelativity();
		}
	}

	/**
	 * Main method for this class
	 * This method runs the internal thread and continuously checks for new events.
	 */
	@Override
	public void run() {
		// Each pass sleeps 75 ms before polling, so controllers are polled at most about 13 times
		// per second (1000 / 75).
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		try {
			while (running) {
				if (paused == false) {
					Thread.sleep(75);
					// under the handler's lock: teardown (from another thread) and registrations wait
					synchronized (this) { if (this.core != null && running) {
						LatLong latLong = this.core.getCurrentPosition();
						// Without a position, height and bearing are still delivered, each through
						// its own check.
						if (latLong != null)
							notifyPositionChanged(latLong, this.core.getBearing(), this.core.getRelativeHeight(), this.core.getInaccuracy(), this.core.getFloor(), this.core.getPositionType());
						else {
							notifyHeightChanged(this.core.getRelativeHeight());
							notifyBearingChanged(this.core.getBearing());
						}
						if (this.proximityControllers.size() > 0) {
							// Beacons are polled only while the Bluetooth LE scanner plugin is
							// active.
							if (this.core.getActivePlugins().contains(ICps.Plugins.BLUETOOTH_LE_SCANNER))
								notifyProximityControllers(this.core.getAllScannedBeacons());
						}
					}}
				} else {
					// wait() must hold this monitor. unpause() sets paused and calls notify()
					// under the same monitor, and the outer loop then checks running again.
					synchronized (this) {
						/**
						 * stops the execution of the internal thread
						 */
						this.wait();
					}
				}	
				// An interrupt that does not come through sleep or wait is seen here. teardown
				// then clears running, so the loop exits.
				if (!Thread.currentThread().isInterrupted())
					continue;
				
				teardown();
			}
		} catch (InterruptedException e) {
			// An interrupt during sleep or wait also tears down the Core and the handler.
			teardown();
		} catch(ConcurrentModificationException e) {
			// the controller lists were modified while being iterated; the loop ends here
			e.getMessage();
		}
	}

	/**
	 * Teardown method to be invoked in order to clear the resources and stop the running threads, including PositionHandler and Core entity.
	 */
	public synchronized void teardown() {
		// instance is static, so a later getPositionHandler creates a fresh handler and Core.
		if (this.core != null) {
			this.core.teardown();
		}
		running = false;
		notify(); // a paused thread waits on this monitor: it wakes and its loop ends
		instance = null;
	}

	/**
	 * Awakes the thread.
	 */
	public void unpause() {
		synchronized (this) {
			paused = false;
			this.notify();
		}
		getCore().unpausePlugins();
	}

	/**
	 * Removing the head until the list is empty avoids changing the list while iterating it. The
	 * nested synchronized call re-enters the same lock.
	 */
	public synchronized void unregisterAllPositionChangeListeners() {
		while (!this.positionControllers.isEmpty())
			unregisterPositionChangeListener(this.positionControllers.getFirst());
	}

	public synchronized void unregisterAllProximityController() {
		while (!this.proximityControllers.isEmpty())
			unregisterProximityController(this.proximityControllers.getFirst());
	}

	public synchronized void unregisterPositionChangeListener(PositionController positionController) {
		this.positionControllers.remove(positionController);
	}

	public synchronized void unregisterProximityController(ProximityController proximityController) {
		this.proximityControllers.remove(proximityController);
	}
}
