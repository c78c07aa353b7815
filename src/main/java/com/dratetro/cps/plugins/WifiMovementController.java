/*
 * Plugin that watches Wi-Fi fingerprints and turns each one into an argument-less plugin event
 * that signals possible movement. Launch creates a private scanner, registers this plugin for
 * fingerprint callbacks and starts scanning. Teardown undoes those steps in reverse order before
 * the base teardown runs.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IWifiFingerprintCallback;
import com.dratetro.cps.wifi.WifiScanner;

import java.lang.reflect.InvocationTargetException;

public class WifiMovementController extends ACpsPlugin implements IWifiFingerprintCallback {
	private WifiScanner scanner;

	/**
	 * Registration happens before startScan, so fingerprints from the first scan already reach
	 * this plugin.
	 */
	private void startScanning() {
		this.scanner = new WifiScanner(ctx);
		this.scanner.registerWifiFingerPrintCallback(this);
		scanner.startScan();
	}

	@Override
	public void launchPlugin() {
		new StringBuilder().append("Plugin ").append(pluginName()).append(" was loaded.");
		startScanning();
	}

	@Override
	public void onNewFingerPrint(double latitude, double longitude) {
		try {
			new StringBuilder().append("Plguin ").append(pluginName()).append(" received a possible WiFi-Triggered Movement.");
			// The fingerprint coordinates are not passed on; only the fact that a fingerprint
			// arrived is signalled.
			super.onEvent();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ICps.Plugins pluginName() {
		return ICps.Plugins.WIFI_MOVEMENT_CONTROLLER;
	}

	@Override
	public void teardown() {
		new StringBuilder().append("Plugin ").append(pluginName()).append(" was torn down.");
		// The guard lets teardown run without error when launchPlugin never ran, or when teardown
		// runs a second time.
		if (scanner != null) {
			this.scanner.stopScan();
			this.scanner.unregisterWifiFingerPrintCallback();
		}
		this.scanner = null;
		super.teardown();

	}

	@Override
	public float version() {
		return 1.0f;
	}
}
