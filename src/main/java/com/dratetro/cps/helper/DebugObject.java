/*
 * Holds a debugging payload with its type tag, set through the two setters and read through the
 * IDebuggable getters.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.interfaces.IDebuggable;

import java.util.HashMap;

public class DebugObject implements IDebuggable {

	private Object debuggingObject;
	private DEBUG_TYPE debuggingType;
	
	@Override
	public Object getDebuggingObject() {
		return this.debuggingObject;
	}

	@Override
	public DEBUG_TYPE getDebuggingType() {
		return this.debuggingType;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Class getType() {
		// getType tells callers which class to expect: both map-position types carry a HashMap,
		// any other type falls back to Object.
		switch (this.debuggingType) {
		case BLE_IBEACON_MAPPOSITION:
			return HashMap.class;
		case WIFI_MAPPOSITION:
			return HashMap.class;
		default:
			return Object.class;
		}
	}

	public void setDebuggingObject(Object debuggingObject) {
		this.debuggingObject = debuggingObject;
	}

	public void setType(DEBUG_TYPE debuggingType) {
		this.debuggingType = debuggingType;
	}


}
