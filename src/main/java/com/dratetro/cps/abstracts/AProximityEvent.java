/*
 * A proximity event is tied to an optional campaign and callback and holds a floor, an identifier
 * and a list of constraints. trigger counts each call, records the first trigger time and invokes
 * the callback only when no constraint with valid data is unfulfilled. The controller reaches each
 * constraint either when setProximityController runs or, if it was set earlier, when the
 * constraint is added.
 */
package com.dratetro.cps.abstracts;

import android.util.Log;

import androidx.annotation.Nullable;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.interfaces.ProximityEventData;
import com.dratetro.cps.listener.ProximityController;

import java.util.LinkedList;
import java.util.List;

import org.threeten.bp.Instant;

public abstract class AProximityEvent<T extends ProximityEventData<?, ?>> implements IProximityEvent<T> {
	/**
	 * Counts every trigger call, including calls that do not reach the callback.
	 */
	private int triggerCount = 0;
	/**
	 * Set on the first trigger only and never reset here.
	 */
	private Instant triggerTime;

	private ProximityController proximityController;
	private final List<ProximityConstraint> constraints;
	private int floor;
	private boolean checkFloor = true;
	private int identifier;

	protected final IBeaconProximityCallback callback;
	protected final Campaign campaign;

	public AProximityEvent(@Nullable Campaign campaign, @Nullable IBeaconProximityCallback callback) {
		this.campaign=campaign;
		this.callback = callback;
		this.constraints = new LinkedList<>();
	}

	private boolean allConstraintsFulfilled() {
		boolean result = true;
		for (ProximityConstraint c : this.constraints) {
			// A constraint without valid data never blocks, so an empty list yields true. The &=
			// operator still checks every constraint.
			result &= (!c.hasValidData() || c.isFulfilled());
		}

		return result;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	@Override
	public boolean getCheckFloor() {
		return this.checkFloor ;
	}

	@Override
	public List<ProximityConstraint> getConstraint() {
		return this.constraints;
	}
	public long getCooldownTime() {
		if (campaign == null) {
			// Without a campaign the cooldown defaults to 10 000.
			return 10_000L;
		}
		return this.campaign.getExitCooldown();
	}

	@Override
	public int getFloor() {
		return this.floor;
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	@Override
	public void setCheckFloor(boolean check) {
		this.checkFloor = check;
	}

	@Override
	public void setConstraint(ProximityConstraint constraint) {
		// contains uses equals, so an equal constraint is not added twice.
		if (!constraints.contains(constraint)) {
			constraints.add(constraint);
			if (this.proximityController != null) {
				constraint.setProximityController(this.proximityController);
			}
		}
	}

	@Override
	public void setFloor(int floor) {
		this.floor = floor;
	}

	@Override
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setProximityController(ProximityController controller) {
		this.proximityController = controller;
		for (ProximityConstraint c : this.constraints) {
			c.setProximityController(controller);
		}
	}
	
	@Override
	public void trigger(boolean state) {
		this.triggerCount++;

		if (this.triggerTime == null) {
			this.triggerTime = Instant.now();
		}

		// The callback is skipped when absent or when constraints fail, but the count and first
		// time were already recorded.
		if (this.callback != null && allConstraintsFulfilled()) {
			try {
				//noinspection unchecked
				this.callback.onProximityCallback(this, state);
			} catch (Exception e) {
				// Exceptions from the callback are logged and not rethrown, so trigger never fails
				// because of them.
				Log.e("AProximityEvent", "Proximity callback failed", e);
			}
		}
	}
	
	protected abstract boolean isWithinArea(LatLong position);
	
	public abstract void noBeaconRanged();

	public abstract void onNewBeacon(Beacon beacon, int floor);

	public abstract void onNewPosition(LatLong position, int floor);
}
