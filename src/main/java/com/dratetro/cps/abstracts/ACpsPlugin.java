/*
 * A plugin runs on its own thread. run prepares a Looper, binds localHandler to it, calls
 * launchPlugin and blocks in Looper.loop until teardown quits the looper. injectContext must come
 * first, since it links the plugin to the Smelter and assigns the positioner id used by
 * getCpsPluginConnector, onEvent and teardown. Results go out by reflection through the method
 * given to injectOnResultMethod. ACTIVE and PAUSED are static, so every plugin instance shares
 * them.
 */
package com.dratetro.cps.abstracts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratetro.cps.core.Smelter;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.settings.PluginSettingsMananger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public abstract class ACpsPlugin extends Thread {
	public Method onEventMethod = null;
	public Object receiver = null;
	public Context ctx = null;
	/**
	 * Replaced in injectContext by the id from createNewDevicePositioner. It is appended to every
	 * onEvent call and used by teardown to unregister.
	 */
	private UUID positionerId = UUID.randomUUID();
	public Handler localHandler = null;
	private Smelter smelter;
	private ICpsPluginConnector pluginConnector = null;
	/**
	 * Static, so teardown of any one plugin ends the wait loop in run for all instances.
	 */
	protected static volatile boolean ACTIVE = true;
	/**
	 * Static like ACTIVE, so onPause on one instance makes isPaused true for every plugin.
	 */
	protected static volatile boolean PAUSED = false;

	public void doNotify() {
		synchronized (this) {
			this.notify();
		}
	}

	public void doWait(long wait) throws InterruptedException {
		synchronized (this) {
			this.wait(wait);
		}
	}

	public ICpsPluginConnector getCpsPluginConnector() {
		// Fetched lazily. Before injectContext, smelter is null and this returns null.
		if (this.pluginConnector == null && smelter != null) {
			pluginConnector = smelter.getCpsPluginConnector(positionerId);
		}
		return this.pluginConnector;
	}
	protected PluginSettingsMananger getPluginSettingsManager() {
		return PluginSettingsMananger.getPluginSettingsMananger(ctx);
	}

	public final void injectContext(Context ctx, Smelter smelter,
			ACpsPlugin operator) {
		// Must run before teardown and writeToDebuggingBridge, which dereference smelter without a
		// null check.
		this.ctx = ctx;
		this.smelter = smelter;
		this.positionerId = smelter.createNewDevicePositioner(operator);
		this.pluginConnector = smelter.getCpsPluginConnector(positionerId);
	}

	/**
	 * The method must accept the event arguments followed by one trailing UUID parameter.
	 */
	public final void injectOnResultMethod(Method result, Object receiver) {
		this.onEventMethod = result;
		this.receiver = receiver;
	}

	public boolean isPaused() {
		return PAUSED;
	}

	public final void onEvent(Object... outs) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// A null array is ignored. Otherwise the arguments (a, b) become (a, b, positionerId)
		// before the reflective call.
		if (outs != null) {
			outs = Arrays.copyOf(outs, outs.length + 1);
			outs[outs.length - 1] = positionerId;
			onEventMethod.invoke(receiver, outs);
		}
	}

	public void onPause() {
		synchronized (this) {
			PAUSED = true;
		}
	}

	public void onResume() {
		synchronized (this) {
			PAUSED = false;
			// Wakes every thread waiting on this instance, such as the loop in run or a doWait
			// call.
			this.notifyAll();
		}
	}

	public void pause(long waitingMillis) throws InterruptedException {
		// Only sleeps the calling thread and does not read or change PAUSED.
		Thread.sleep(waitingMillis);
	}

	@Override
	public void run() {
		super.run();
		// Must precede new Handler(), so the handler binds to this thread's looper.
		Looper.prepare();
		localHandler = new Handler();
		launchPlugin();
		Looper.loop();

		// Reached only after the looper quits. The thread keeps waiting on its monitor while
		// ACTIVE is true and rechecks after each notify.
		while (ACTIVE == true) {
			try {
				synchronized (this) {
					this.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void teardown() {
		new StringBuilder().append("Plugin ").append(pluginName()).append(" gets torn down");
		// Cleared before the looper quits, so run finishes its loop as soon as Looper.loop
		// returns.
		ACpsPlugin.ACTIVE = false;
		if (localHandler != null) {
			localHandler.getLooper().quit();
		}
		// The position is invalidated before the positioner with the same id is removed.
		smelter.setInvalidPosition(positionerId);
		smelter.removeOldDevicePositioner(positionerId);
	}

	public final void writeToDebuggingBridge(IDebuggable debuggable) {
		smelter.writeToDebuggingBridge(debuggable);
	}

	protected abstract void launchPlugin();

	public abstract ICps.Plugins pluginName();


	public abstract float version();
}
