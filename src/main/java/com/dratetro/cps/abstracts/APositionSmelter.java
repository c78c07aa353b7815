/*
 * Keeps one plugin's position estimate: current and previous LatLong, an inaccuracy value,
 * bearing, last speed, timestamps, a step counter and a floor. Beacon fixes, wifi fixes, steps and
 * precomputed positions all pass through updatePosition, which moves current to previous and
 * stamps lastPositionTimestamp. Readers get a speed through getCurrentSpeed and validity through
 * hasValidPosition, and both expire after a timeout measured from that stamp. Validity also needs
 * the separate flag set by setPositionValid.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.helper.Maths;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IPositionComparable;

public abstract class APositionSmelter implements IPositionComparable {
	/**
	 * Starting inaccuracy, restored by forceCurrentPosition. It is also the base of the per-step
	 * growth in insertBearingAndDistance.
	 */
	public static final double DEFAULT_INACCURACY = 2.5;
	/**
	 * Milliseconds. isWifiLockDisabled compares the time since hadWifiMovement against it.
	 */
	public static final int WIFILOCK_TIMEOUT = 500;
	/**
	 * addNewWifiPosition compares calculateSpeedTo results against this. The excess, doubled, is
	 * added to inaccuracy.
	 */
	private double wifiJumpThreshold = 30; // 30 km/h - everything above is
											// interpreted as unwanted wifiJump

	private double speedValidMillis = 1750; // ms in which a insert needs to happen to be
										// "valid"

	private double validPositionTimeout = 2500;

	/**
	 * Holds the current position
	 */
	private LatLong currentPosition;

	/**
	 * Holds the previous position
	 */
	private LatLong previousPosition;

	/**
	 * Holds the current bearing
	 */
	private double bearing = 0d;

	/**
	 * insertBearingAndDistance sets and then clears it, so hadBearing is true only after a bare
	 * insertBearing call.
	 */
	private boolean bearingSet = false;

	/**
	 * Holds the inaccuracy
	 */
	private double inaccuracy = DEFAULT_INACCURACY;

	/**
	 * Last value from calculateSpeed. getCurrentSpeed hides it once speedValidMillis has passed
	 * since the last update.
	 */
	private double currentSpeed = 0;

	/**
	 * Last Position timestamp
	 */
	private long lastPositionTimestamp = 0;
	/**
	 * Set only by insertBearingAndDistance.
	 */
	private long lastStepTimestamp = 0;
	/**
	 * Set only by addNewBeaconPosition.
	 */
	private long lastBeaconTimestamp = 0;

	private boolean wifiMovementLockEnabled = true;
	/**
	 * Initialised at construction, so isWifiLockDisabled is true for the first 500 ms.
	 */
	private long lastWifiMovementNanos = System.nanoTime();

	/**
	 * Steps since creation or the last forceCurrentPosition. It drives inaccuracy growth per step.
	 */
	private int stepCount = 0;

	/**
	 * Independent of timestamps. hasValidPosition also requires a recent update.
	 */
	private boolean positionValid = false;

	/**
	 * This is the owner of this smelter
	 */
	private ACpsPlugin owner;

	/**
	 * This is the floor of the plugins current position.
	 * Should only be set if floorProvider == true
	 */
	private boolean floorProvider = false;
	/**
	 * Changed only by forceFloor. getFloor returns it whether or not floorProvider is set.
	 */
	private int floor = 0;

	/**
	 * this is the cpsPluginConnector.
	 */
	private final ICpsPluginConnector connector;

	/**
	 * lastPositionTimestamp starts at 0, so firstPosition is neither valid nor gives a speed until
	 * the first update.
	 */
	public APositionSmelter(LatLong firstPosition, ACpsPlugin owner, ICpsPluginConnector connector) {
		currentPosition = firstPosition;
		this.owner = owner;
		this.connector = connector;

		disableWifiMovementLock();
	}

	private double calculateSpeed(double distance) {
		// The elapsed time is counted from the last update, so this must run before updatePosition
		// restamps it. The result is also stored in currentSpeed.
		double ms = System.currentTimeMillis() - lastPositionTimestamp;
		return (currentSpeed = Maths.distanceInKm(distance)
				/ Maths.timeFromMStoH(ms));
	}

	private double calculateSpeedTo(LatLong pos) {
		return calculateSpeed(Utils.distance(currentPosition, pos));
	}

	private boolean hasPreviousPosition() {
		return (previousPosition != null);
	}

	private void updatePosition(LatLong newPos) {
		// Order matters: the old position is kept, the update time is stamped, and only then is
		// the current position replaced.
		savePreviousPosition();
		timeUpdateLastPosition();
		currentPosition = newPos;
	}

	private void savePreviousPosition() {
		// A null current position is not copied, so previousPosition keeps its older value.
		if (currentPosition != null) {
			previousPosition = currentPosition;
		}
	}

	/**
	 * Inserts a new Position from a beacon and gives the inaccuracy to the
	 * compute
	 * 
	 * @param newPosition
	 * @param inaccuracy
	 */
	public void addNewBeaconPosition(LatLong newPosition, Double inaccuracy) {


		new StringBuilder().append("BEACON POSITION, ").append(newPosition.latitude).append(", ")
				.append(newPosition.longitude).append(", ").append(inaccuracy);

		StringBuilder sb = new StringBuilder();
		long timeSinceUpdate = System.currentTimeMillis()- lastPositionTimestamp;

		// The 999 default makes the first beacon fix, when there is no current position, fall
		// through to the last branch.
		double positionChange = 999;

		if(getCurrentPosition()!=null) {
			positionChange = LatLongUtils.distance(getCurrentPosition(), newPosition);
		}
		// Smoothest blend: the jump is within the current inaccuracy and the last update was under
		// 3.5 s ago. Position and inaccuracy move toward the new values with factor 0.25.
		if (getCurrentPosition()!= null && positionChange <= getInaccuracy() && timeSinceUpdate < 3500) {
			sb.append("New Position within inaccuarcy distance, lowpassing new position by 0.25");
			this.inaccuracy = LowpassFilter.lowpassFilter(this.inaccuracy,inaccuracy, 0.25);
			double lat = LowpassFilter.lowpassFilter(getCurrentPosition().latitude,newPosition.latitude, 0.25);
			double lon = LowpassFilter.lowpassFilter(getCurrentPosition().longitude,newPosition.longitude, 0.25);
			newPosition = new LatLong(lat,lon);

		} else if (getCurrentPosition()!= null && positionChange < 20 && timeSinceUpdate < 3500) {
			// Second band: the jump is under 20 but beyond the inaccuracy, within the same 3.5 s
			// window, so the blend uses 0.35.
			sb.append("New Position within area, lowpassing new position by 0.35");
			this.inaccuracy = LowpassFilter.lowpassFilter(this.inaccuracy,inaccuracy, 0.35);
			double lat = LowpassFilter.lowpassFilter(getCurrentPosition().latitude,newPosition.latitude, 0.35);
			double lon = LowpassFilter.lowpassFilter(getCurrentPosition().longitude,newPosition.longitude, 0.35);
			newPosition = new LatLong(lat,lon);
		} else {
			sb.append("New Position has not changed or is far away from old pos, setting current pos to it.");
			// A stale update, a large jump or no current position takes the beacon fix and its
			// inaccuracy unfiltered.
			this.inaccuracy = inaccuracy;
		}

		sb.append("  - inaccuracy : " + inaccuracy);
		// The position stored below is the blended one, not the raw beacon fix.
		this.lastBeaconTimestamp = System.currentTimeMillis();
		updatePosition(newPosition);
	}

	/**
	 * Inserts a new Position
	 * 
	 * @param currentPosition
	 */
	public void addNewWifiPosition(LatLong currentPosition) {
		// A null fix is ignored and leaves every field unchanged.
		if (currentPosition == null) {
			return;
		}

		double arithmeticBearingDiff = Utils.arithmeticDistance(
				LatLongUtils.getBearing(this.getCurrentPosition(),
						currentPosition), this.bearing);

		// The speed check is skipped until a previous position exists. Example: 40 against the
		// threshold of 30 adds (40 - 30) * 2 = 20 to inaccuracy.
		if (calculateSpeedTo(currentPosition) > wifiJumpThreshold
				&& hasPreviousPosition()) {
			this.inaccuracy += (calculateSpeedTo(currentPosition) - wifiJumpThreshold) * 2;
		}

		// Half the bearing deviation is added on every wifi fix, and this overload never lowers
		// inaccuracy.
		this.inaccuracy += arithmeticBearingDiff / 2;
		updatePosition(currentPosition);
		timeUpdateLastPosition();
	}

	public void disableWifiMovementLock() {
		this.wifiMovementLockEnabled = false;
	}

	public void enableWifiMovementLock() {
		this.wifiMovementLockEnabled = true;
	}

	/**
	 * Resetting stepCount restarts step-based inaccuracy growth from the default. The position's
	 * timestamp stays, so a forced position does not keep a silent provider valid.
	 */
	public void forceCurrentPosition(LatLong pos) {
		// The old position is kept as previous, so getDx and getDy reflect the forced jump.
		savePreviousPosition();
		currentPosition = pos;
		this.stepCount = 0;
		this.inaccuracy = DEFAULT_INACCURACY;
	}

	public void forceFloor(int floor) {
		this.floor = floor;
	}

	public double getBearing() {
		return bearing;
	}

	public ICpsPluginConnector getCpsPluginConnector() {
		return this.connector;
	}

	/**
	 * @return the currentPosition
	 */
	public LatLong getCurrentPosition() {
		return currentPosition;
	}

	protected double getCurrentSpeed() {
		// Returns -1 as "unknown" when the last update is 1750 ms old or more.
		if (System.currentTimeMillis() - this.lastPositionTimestamp < this.speedValidMillis) {
			return this.currentSpeed;
		} else {
			return -1d;
		}
	}

	public double getDx() {
		// Previous minus current, so the sign is opposite to the direction of movement. The result
		// is 0 if either position is missing.
		if (currentPosition != null && previousPosition != null) {
			return previousPosition.latitude - currentPosition.latitude;
		}
		return 0d;
	}

	public double getDy() {
		if (currentPosition != null && previousPosition != null) {
			return previousPosition.longitude - currentPosition.longitude;
		}
		return 0d;
	}

	public Integer getFloor() {
		return this.floor;
	}

	public double getInaccuracy() {
		return inaccuracy;
	}

	public long getLastInsertBeaconTimestamp() {
		return lastBeaconTimestamp;
	}

	public long getLastInsertStepTimestamp() {
		return lastStepTimestamp;
	}

	public long getLastPositionTimestamp() {
		return lastPositionTimestamp;
	}

	public ACpsPlugin getOwner() {
		return owner;
	}

	public ICps.Plugins getOwningPluginName() {
		if (this.owner != null) {
			return owner.pluginName();
		}

		return null;
	}

	public boolean hadBearing() {
		return bearingSet;
	}

	public void hadWifiMovement() {
		this.lastWifiMovementNanos = System.nanoTime();
	}

	public boolean hasValidPosition() {
		// True only while the valid flag is set and the last update is under 2500 ms old.
		if (System.currentTimeMillis() - lastPositionTimestamp < validPositionTimeout) {
			return positionValid;
		} else {
			return false;
		}
	}

	public void insertBearing(double bearing) {
		this.bearing = bearing;
		bearingSet = true;

	}

	/**
	 * Insert a Bearing and Distance. Returns the new position
	 * 
	 * @param bearing
	 * @param distance
	 * @return New Position
	 */
	public LatLong insertBearingAndDistance(double bearing, double distance) {
		// Projects from the current position by the bearing and distance of one step.
		LatLong pos = LatLongUtils.getPosFromBearingAndDistance(
				this.currentPosition, bearing, distance);
		updatePosition(pos);

		lastStepTimestamp = System.currentTimeMillis();

		timeUpdateLastPosition();
		// insertBearing stores the bearing, and the next line clears the flag it sets, so steps do
		// not count as a separate bearing.
		insertBearing(bearing);
		bearingSet = false;


		stepCount++;
		// Below 30, inaccuracy is reset to 2.5 + 0.5 per step, even if it was higher. Example: 20
		// after a wifi jump, on the third step, becomes 2.5 + 1.5 = 4.0. From 30 upward steps
		// leave it unchanged.
		if (inaccuracy < 30) {
			inaccuracy = DEFAULT_INACCURACY + (0.5 * stepCount);
		}


		new StringBuilder().append("Smelter updated Position from Bearing and Distance to:").append(this.currentPosition)
				.append(" ").append(this.isWifiLockDisabled()).append(" - ").append(this.wifiMovementLockEnabled);
		new StringBuilder().append("STEP, ").append(pos.latitude).append(", ").append(pos.longitude)
				.append(", ").append(distance).append(", ").append(bearing);
		return pos;
	}

	/**
	 * Sets the inaccuracy to this value, should be used when positioning fails
	 * and accuracy is low
	 * 
	 * @param inaccuracy
	 */
	public void insertInaccuracy(double inaccuracy) {
		this.inaccuracy = inaccuracy;
	}

	/**
	 * Insert previously calculated position
	 * 
	 * @param latLong
	 * @param accuracy
	 */
	public void insertNewPositionAndDeviation(LatLong latLong, double accuracy) {
		// No filtering: the position and the inaccuracy are both replaced as given.
		updatePosition(latLong);
		this.inaccuracy = accuracy;
	}

	public boolean isFloorProvider() {
		return this.floorProvider;
	}

	public boolean isWifiLockDisabled() {
		long now = System.nanoTime();
		long diff = now - lastWifiMovementNanos;
		// Integer division truncates to whole milliseconds, so 500.9 ms becomes 500 and still
		// counts as disabled.
		return diff / 1000000 <= WIFILOCK_TIMEOUT;
	}

	public void setPositionInvalid() {
		this.positionValid = false;
	}

	public void setPositionValid() {
		this.positionValid = true;
	}

	public void setProvidesFloor(boolean provides) {
		this.floorProvider = provides;
	}

	public void timeUpdateLastPosition() {
		this.lastPositionTimestamp = System.currentTimeMillis();
	}


	public void addNewWifiPosition(LatLong newPosition, float inaccuracy) {
		// Unlike the one-argument overload, this blends the reported inaccuracy with factor 0.35
		// and adds no speed or bearing penalty. The position is taken unfiltered.
		this.inaccuracy = LowpassFilter.lowpassFilter(this.inaccuracy, inaccuracy, 0.35);
		updatePosition(newPosition);
		timeUpdateLastPosition();
	}
}
