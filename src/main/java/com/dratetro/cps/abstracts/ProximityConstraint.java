/*
 * A condition AProximityEvent checks before firing its callback. Only package code sets its
 * controller, which can be missing.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.cps.listener.ProximityController;

public abstract class ProximityConstraint {
	private ProximityController proximityController;

	protected abstract boolean hasValidData();

	protected abstract boolean isFulfilled();

	/**
	 * Package-private, so only classes in this package, such as AProximityEvent, can set it.
	 */
	void setProximityController(ProximityController controller) {
		this.proximityController = controller;
	}

	/**
	 * can be null.
	 */
	protected ProximityController getProximityController() {
		return this.proximityController;
	}
}
