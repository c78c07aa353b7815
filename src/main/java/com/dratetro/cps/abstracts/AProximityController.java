/*
 * Holds a Core supplied through injectCore; getCore returns null before then.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.cps.core.Core;

public abstract class AProximityController {
	private Core core;

	public Core getCore() {
		return core;
	}

	public void injectCore(Core core) {
		this.core = core;
	}
}
