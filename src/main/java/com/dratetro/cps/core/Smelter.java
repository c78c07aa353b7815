/*
 * Fuses position fixes from several registered providers (step detection, Bluetooth LE, Wi-Fi,
 * Wi-Fi RTT, ultrasonic and network) into one position, floor, bearing and inaccuracy estimate.
 * Each provider gets a DevicePosition stored under a random UUID by createNewDevicePositioner, and
 * the insert and set methods route incoming data by that UUID. updatePositionReferences caches one
 * DevicePosition per plugin type, and getCurrentPosition walks these in a fixed priority order.
 * Barometer readings from insertPressure fill a 7-second history, which
 * floorChangeAllowedByBarometer uses to accept or reject floor changes proposed through
 * insertNewFloor; the user may instead be asked through a dialog. A static override window turns
 * off the barometer check, the speed smoothing and the Wi-Fi RTT filtering while it is open.
 */
package com.dratetro.cps.core;

import android.hardware.SensorManager;
import android.util.Pair;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Maths;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IPositionRetriever;
import com.dratetro.cps.plugins.NetworkPosition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


public class Smelter implements IPositionRetriever
{
  private final static String TAG = Smelter.class.getSimpleName();
  private Core core;
  /**
   * Ring buffer of the last three floors passed to insertNewFloor, written at recentFloorIndex. It
   * starts as all zeros, so floor 0 counts as matching until three real readings have been stored.
   */
  private int[] recentFloors = new int[3];
  private int recentFloorIndex = 0;
  /**
   * Raised by readings flagged ambiguous and cleared by unflagged ones; insertNewFloor and the
   * dialog callbacks compare it against thresholds and reset it.
   */
  private int ambiguousCount = 0;
  /**
   * Number of consecutive insertNewFloor calls for which all three recent floors were equal.
   */
  private int matchingFloorCount = 0;
  /**
   * Minimum gap in milliseconds between two ambiguous-floor dialogs. A selection sets it to 15000
   * and closing without a selection sets it to 7500.
   */
  private long dialogCooldownMs = 15000;


  /**
   * Milliseconds after the last fallback or indoor fix during which getCurrentPosition keeps the
   * step-detected position instead of asking the other providers.
   */
  public static final int SMELTER_STEP_CONSIDER_OTHERS = 2500;
  /**
   * A step position counts as current only if its last step was inserted less than this many
   * milliseconds ago.
   */
  public static final int SMELTER_STEP_TIMEOUT = 4000;


  /**
   * Timestamped relative heights written by insertPressure. Entries older than 7000 ms are pruned,
   * both there and in calculateCurrentRelativeAltitude.
   */
  CopyOnWriteArrayList<Pair<Long, Float>> pressureHistory = new CopyOnWriteArrayList<>();

  /**
   * Relative altitude in percent between 0 (bottom) and 100 (top) of the recently measured pressure range.
   */
  private double relativeAltitudePercent = 0;
  private LatLong currentPosition = null;

  /**
   * relative height change since the last pressure reset
   */
  private float relativeHeight = 0f;
  private long lastStepDetectionTime;
  private float lastPressure = 0.0f;
  private float referencePressure = 0.0f;
  /**
   * Low-pass weight used when a step was detected recently; otherwise defaultFilterWeight applies.
   */
  final float stepFilterWeight = 0.55f;
  final float defaultFilterWeight = 0.1f;
  private long lastFallbackTime = 0;
  /**
   * Estimated deviation in meters returned by getInaccuracy. It is filtered over successive calls
   * and capped at 10.
   */
  private double inaccuracy = 2.5;
  private long lastIndoorFixTime = 0;
  private boolean barometerAvailable = false;
  private boolean floorOverride = true;
  /**
   * Starts 10 s in the past, so with the default 15000 ms cooldown the first dialog can open about
   * 5 s after construction.
   */
  private long lastDialogTime = System.currentTimeMillis() - 10000;
  private boolean dialogShowing = false;
  private long lastSpeedTime = 0;
  // initialize with the default position type
  private IOnPositionCallback.PositionType currentPositionType = IOnPositionCallback.PositionType.IS_FORCED_POSITION;
  DevicePosition bluetoothPosition= null;
  DevicePosition wifiRttPosition= null;
  DevicePosition networkPosition= null;
  DevicePosition stepPosition = null;
  DevicePosition wifiPosition = null;
  DevicePosition ultrasonicPosition = null;
  /**
   * This field is static, so the override window is shared by all Smelter instances. It holds the
   * System.currentTimeMillis() at which the override ends; it starts at 0, which leaves the
   * override inactive until startOverrideWindow moves it forward.
   */
  private static long overrideUntilMillis = 0;

  private final ConcurrentHashMap<UUID, DevicePosition> devicePositions = new ConcurrentHashMap<>();
  private final Queue<IDebuggable> debuggingQueue = new ArrayDeque<>();

  public Smelter(Core core)
  {
    this.core = core;
  }

  /**
   * Returns km/h between the two positions, using the time since lastSpeedTime as the interval.
   * Null inputs, zero distance and NaN or infinite distances all give 0.
   */
  private double calculateSpeed(LatLong pos1, LatLong pos2)
  {
    if (pos1 == null || pos2 == null)
      return 0;
    double distanceInMeters = Utils.distance(pos1, pos2);

    if (distanceInMeters == 0)
      return distanceInMeters;

    if (Double.isNaN(distanceInMeters) || Double.isInfinite(distanceInMeters))
      return 0;
    return Maths.distanceInKm(distanceInMeters) / Maths.timeFromMStoH(System.currentTimeMillis() - lastSpeedTime);
  }

  private boolean isOverrideActive()
  {
    return System.currentTimeMillis() < overrideUntilMillis;
  }

  /**
   * Takes now as a double because insertPressure stores the current time in a double before
   * pruning.
   */
  private static boolean isPressureExpired(double now, Pair<Long, Float> x)
  {
    return now - x.first > 7000;
  }

  /**
   * Updates the currentPositionType field with the type reported by a position provider.
   *
   * @param newPositionType The new position type reported by a position provider.
   */
  private void updatePositionType(IOnPositionCallback.PositionType newPositionType)
  {
    /*
     * There is a special case:
     * If the previous position type is IS_INDOOR_LOCATION
     * AND the new position type is IS_STEP_DETECTED_LOCATION,
     * the previous type is kept as long as a bluetooth, wifi or
     * ultrasonic provider exists or the network provider has a valid position.
     */
    if (currentPositionType == IOnPositionCallback.PositionType.IS_INDOOR_LOCATION &&
            newPositionType == IOnPositionCallback.PositionType.IS_STEP_DETECTED_LOCATION)
    {
      // A bluetooth, wifi or ultrasonic reference only needs to exist here; its validity is not
      // checked, unlike the network one below.
      if (bluetoothPosition != null ||
              wifiPosition != null ||
              ultrasonicPosition != null)
        return;

      if (networkPosition != null && networkPosition.hasValidPosition())
        return;
    }

    this.currentPositionType = newPositionType;

  }

  /**
   * Each reported floor goes into the three-slot ring. Once all three slots hold the same floor
   * and it differs from getFloor, the change is either applied with forceFloorForDevice or
   * referred to the user by showAmbiguousFloorDialog, unless a dialog is already open.
   */
  @Override
  public void insertNewFloor(UUID callingUuid, int floor, Boolean ambigious)
  {
    String info = "FLOOR INSERT: " + floor + ";" +
            getFloor() + " barometer: " + (Math.abs(50D - relativeAltitudePercent) >= 5) +
            " override: " + floorOverride +
            " baravailable: " + barometerAvailable +
            " value: " + relativeAltitudePercent + " valid: " + allRecentFloorsMatch(floor) +
            " barometer valid: " + floorChangeAllowedByBarometer(floor) + " ambigious: "
            + ambiguousCount + " dialog:" + dialogShowing;

    // Write then advance the ring index modulo 3, so after three inserts of floor 2
    // allRecentFloorsMatch(2) is true.
    recentFloors[recentFloorIndex] = floor;
    recentFloorIndex = (recentFloorIndex + 1) % recentFloors.length;
    if (allRecentFloorsMatch(floor))
    {
      matchingFloorCount = matchingFloorCount + 1;
      // When the floors match, this decrement is followed right away by the increment or reset
      // below. A true flag therefore leaves a positive count unchanged (5 becomes 4, then 5), and
      // a count of 0 becomes 1.
      ambiguousCount = Math.max(0, ambiguousCount - 1);
    }
    else
    {
      matchingFloorCount = 0;
    }

    if (ambigious)
    {
      ambiguousCount = ambiguousCount + 1;
    }
    else
    {
      ambiguousCount = 0;
    }
    if (!dialogShowing && allRecentFloorsMatch(floor) && getFloor() != floor)
    {
      if (barometerAvailable)
      {
        // With a barometer, the dialog opens when the count is exactly 45 and the barometer
        // agrees. A barometer-approved change is applied directly. A rejected one opens the dialog
        // only after more than 45 consecutive matching readings.
        if (ambiguousCount == 45 && floorChangeAllowedByBarometer(floor))
        {
          showAmbiguousFloorDialog(callingUuid, floor);
        }
        else if (floorChangeAllowedByBarometer(floor))
        {
          forceFloorForDevice(callingUuid, floor);
        }
        else if (matchingFloorCount > 45)
        {
          showAmbiguousFloorDialog(callingUuid, floor);
        }
      }
      else //barometer not available: ask the user after 3 ambiguous readings, otherwise switch right away
      {
        if (ambiguousCount >= 3)
        {
          showAmbiguousFloorDialog(callingUuid, floor);
        }
        else
        {
          forceFloorForDevice(callingUuid, floor);
        }
      }
    }
  }

  /**
   * Only a registered caller can force a floor. Its DevicePosition is marked as the floor
   * provider, so getFloor reads from it from then on.
   */
  private void forceFloorForDevice(UUID callingUuid, int floor)
  {
    if (devicePositions.containsKey(callingUuid))
    {
      DevicePosition pos = devicePositions.get(callingUuid);
      if (pos != null)
      {
        pos.setProvidesFloor(true);
        core.forceFloor(floor);
      }
      floorOverride = false;
    }
  }

   /**
    * Does nothing without beacon data or a context, while a dialog is open, or before the cooldown
    * since lastDialogTime has passed. The connector's return value decides whether the dialog
    * counts as showing.
    */
   private void showAmbiguousFloorDialog(UUID callingUuid, int floor)
  {
    if (core.getBeaconData() == null)
      return;
    if (System.currentTimeMillis() - lastDialogTime > dialogCooldownMs &&
            core.getContext() != null && !dialogShowing)
    {
      try
      {
        dialogShowing = core.getConnector()
                .showAmbigiousFloorDialog(new ICpsConnector.AmbigiousFloorDialogCallback()
                {
                  @Override
                  public void onAmbigiousFloorSelected(Integer response)
                  {
                    // Both callbacks reset the counters and record the time, so the next dialog
                    // has to wait for a full cooldown and rebuilt counts.
                    dialogCooldownMs = 15000;
                    lastDialogTime = System.currentTimeMillis();
                    if (response != null)
                    {
                      // the floor the user chose
                      core.forceFloor(response);
                    }
                    ambiguousCount = 0;
                    matchingFloorCount = 0;
                    dialogShowing = false;
                  }

                  /**
                   * when the dialog is closed without a selection, allow the next dialog after a shorter cooldown.
                   */
                  @Override
                  public void onDialogClosed()
                  {
                    lastDialogTime = System.currentTimeMillis();
                    dialogShowing = false;
                    ambiguousCount = 0;
                    matchingFloorCount = 0;
                    // 45 * 1000 / 6 = 7500 ms, half the cooldown that applies after a selection.
                    dialogCooldownMs = 45 * 1000 / 6;
                  }
                }, floor);
      }
      catch (Exception e)
      {
        // If the connector throws, the dialog is treated as not shown, so a later reading can try
        // again.
        dialogShowing = false;
      }
    }
  }


  /**
   * Clears all six cached references first, so providers that have been removed drop out. If two
   * DevicePositions share a plugin type, the one iterated later wins.
   */
  private void updatePositionReferences()
  {

 wifiRttPosition= null;
     ultrasonicPosition = null;
 wifiPosition = null;
 networkPosition= null;
 bluetoothPosition= null;
 stepPosition = null;
    Iterator<DevicePosition> positionIterator = devicePositions.values().iterator();
    while (positionIterator.hasNext())
    {
      DevicePosition next = positionIterator.next();
      if(next.getOwningPluginName()== ICps.Plugins.STEP_DETECTION){
        stepPosition = next;
      }
      else if(next.getOwningPluginName()== ICps.Plugins.BLUETOOTH_LE_SCANNER){
        bluetoothPosition = next;
      }
      else if(next.getOwningPluginName()== ICps.Plugins.NETWORK_POSITION){
        networkPosition = next;
      }
      else if(next.getOwningPluginName()== ICps.Plugins.WIFI_POSITION){
        wifiPosition = next;
      }
      else if(next.getOwningPluginName()== ICps.Plugins.ULTRASONIC){
        ultrasonicPosition = next;
      }
      else if(next.getOwningPluginName()== ICps.Plugins.WIFI_RTT){
        wifiRttPosition = next;
      }
    }
  }

  private boolean allRecentFloorsMatch(int floor)
  {
    for (int recentFloor : recentFloors)
    {
      if (recentFloor != floor)
      {
        return false;
      }
    }
    return true;
  }


  @Override
  public void addNewBeaconPosition(UUID callingUuid, LatLong position, double distance)
  {
    // Calls from UUIDs that are not registered are ignored; the same guard is used by every
    // UUID-routed method below.
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).addNewBeaconPosition(position, distance);
  }


  @Override
  public void addNewWifiPosition(UUID callingUuid, LatLong position)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).addNewWifiPosition(position);
  }

  @Override
  public void addNewWifiRttPosition(UUID callingUuid, LatLong position, float distance)
  {
    // RTT fixes go through the addNewWifiPosition overload that takes a distance.
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).addNewWifiPosition(position, distance);
  }

  /**
   * Without an entry younger than 7 s in pressureHistory, relativeAltitudePercent keeps its last
   * value.
   */
  public void calculateCurrentRelativeAltitude()
  {
    // Synchronized because it is called from floorChangeAllowedByBarometer, while insertPressure
    // writes the same history.
    synchronized (this)
    {
      float smallest = Float.MAX_VALUE;
      float largest = Float.MIN_VALUE;
      int size = 0;
      for (Pair<Long, Float> x : pressureHistory)
      {
        // Prunes from the copy-on-write list during the loop. Its iterator works on a snapshot, so
        // the removal does not disturb the iteration.
        if ((System.currentTimeMillis() - x.first) > 7000) // remove older than 7 sec values
        {
          pressureHistory.remove(x);
          continue;
        }
        size++;
        // Every value is shifted by 50000 before the comparison and the percentage calculation.
        float current = x.second + 50000;
        if (current < smallest)
          smallest = current;
        if (current > largest)
          largest = current;
        float diff = (largest - smallest) / 100.0f;
        // The bounds are padded after each entry, so every retained entry widens them again. For
        // the first entry the range is zero, the padding is (0.25 + 0) / 2 = 0.125, and the bounds
        // become value ± 0.125.
        diff = (0.25f + diff) / 2; // add a slight padding
        largest = largest + diff;

        smallest = smallest - diff;
      }
      if (size == 0)
        return;
      // The newest entry is the last one appended by insertPressure, and its place in the padded
      // range gives the percentage.
      float currentPressure = pressureHistory.get(pressureHistory.size() - 1).second + 50000;
      relativeAltitudePercent = Utils.percentFromLocalBoundries(largest, smallest, currentPressure);
    }
  }

  /**
   * Creates a new internal device position object and adds it to a list of positions.
   *
   * @param cpsConnector the plugin that owns the new device position
   * @return a UUID that represents the registered device position plugin
   */
  public UUID createNewDevicePositioner(ACpsPlugin cpsConnector)
  {
    // Each positioner gets its own PluginConnector that points back to this Smelter and the core.
    PluginConnector cpsPluginConnector = new PluginConnector(this, this.core);
    UUID uuid = UUID.randomUUID();
    devicePositions.put(uuid, new DevicePosition(null, cpsConnector, cpsPluginConnector));
    // Refreshes the per-plugin references so the new provider takes part in getCurrentPosition at
    // once.
    updatePositionReferences();
    return uuid;
  }

  @Override
  public void disableWifiMovementLock()
  {
    for (DevicePosition devpos : devicePositions.values())
    {
      devpos.disableWifiMovementLock();
    }

  }

  /**
   * Returns true while the override window is open. Otherwise, with a barometer, it recomputes the
   * altitude percentage: going up needs more than 55 and going down needs less than 45, so a move
   * upward at 60 passes and one at 54 fails. Without a barometer and outside the window it returns
   * false.
   */
  public boolean floorChangeAllowedByBarometer(int floor)
  {
    boolean isForceOverride = isOverrideActive();

    if (barometerAvailable) // without a barometer only the override decides
    {
      if (!isOverrideActive())
      {
        calculateCurrentRelativeAltitude();

        if ((floor > getFloor() && 55 < relativeAltitudePercent ||
                floor < getFloor() && 45 > relativeAltitudePercent) && Math.abs(50 - relativeAltitudePercent) > 5)
          isForceOverride = true;
      }
    }
    return isForceOverride;
  }

  /**
   * Forces the Smelter to stick his current position to the position provided.
   * The network and ultrasonic position providers will be skipped!
   * If no other are updated, the smelter will stick with the provided value.
   *
   * @param newPosition the position the smelter will stick with
   */
  @Override
  public void forceCurrentPosition(LatLong newPosition)
  {
    // Resetting the three timestamps restarts the speed interval and the windows that let step
    // detection keep priority over the other providers.
    currentPosition = newPosition;
    lastSpeedTime = System.currentTimeMillis();
    lastIndoorFixTime = System.currentTimeMillis();
    lastFallbackTime = System.currentTimeMillis();
    Iterator<DevicePosition> positionIterator = devicePositions.values().iterator();
    while (positionIterator.hasNext())
    {
      DevicePosition next = positionIterator.next();
      // Compares against the cached references, so updatePositionReferences must be current for
      // the skip to work.
      if(next == networkPosition || next == ultrasonicPosition) continue;
      next.forceCurrentPosition(newPosition);
    }
  }

  @Override
  public void forceFloor(int floor)
  {
    for (DevicePosition next : devicePositions.values())
    {
      next.forceFloor(floor);
    }
  }

  @Override
  public double getBearing()
  {
    // Returns the bearing of the first position with a bearing in the map's iteration order, or 0
    // if none has one.
    for (DevicePosition next : devicePositions.values())
    {
      if (next.hadBearing())
        return next.getBearing();
    }

    return 0;
  }

  public ICpsPluginConnector getCpsPluginConnector(UUID uuid)
  {
    DevicePosition pos = devicePositions.get(uuid);
    if (pos != null)
      return pos.getCpsPluginConnector();
    return null;
  }

  /**
   * Chooses a source by priority: a step fix younger than 4 s, then a valid ultrasonic fix. Inside
   * the step window it keeps the step fix; otherwise it falls back to Bluetooth, Wi-Fi RTT,
   * network, then Wi-Fi with an inaccuracy below 15. The chosen fix is then damped for speed and
   * stored as the new current position.
   */
  @Override
  public LatLong getCurrentPosition()
  {
    LatLong currentPosition = this.currentPosition;
    // !!! shortcircuit if no positionwas found yet
    if (currentPosition == null)
      return null;





    // The step fix sets the candidate and the filter weight, but a later branch can still replace
    // it.
    if (stepPosition != null && System.currentTimeMillis() - stepPosition.getLastInsertStepTimestamp() < SMELTER_STEP_TIMEOUT && stepPosition.hasValidPosition())
    {
      lastStepDetectionTime = System.currentTimeMillis();
      currentPosition = stepPosition.getCurrentPosition();
      updatePositionType(IOnPositionCallback.PositionType.IS_STEP_DETECTED_LOCATION);
    }
    else
    {
      lastStepDetectionTime = -1;
    }

    // we should use the low pass filter to smooth movements.
    double currentWeight = defaultFilterWeight;

    if (lastStepDetectionTime != -1)
      currentWeight = stepFilterWeight;

    boolean updateStep = false;

    // True once a Bluetooth provider is registered and no indoor fix has arrived for more than
    // 2500 ms. It then stops the step branch from holding the position.
    boolean useIndoorLocation = bluetoothPosition != null && System.currentTimeMillis() - lastIndoorFixTime > SMELTER_STEP_CONSIDER_OTHERS;

    if (ultrasonicPosition != null && ultrasonicPosition.hasValidPosition())
    {
      currentPosition = ultrasonicPosition.getCurrentPosition();
      updatePositionType(IOnPositionCallback.PositionType.IS_ULTRASONIC_LOCATION);
    }
    else if (lastStepDetectionTime != -1 && System.currentTimeMillis() - lastFallbackTime <= SMELTER_STEP_CONSIDER_OTHERS && !useIndoorLocation) // USE STEP when no one got location and also for a while after bluetooth did.
    {

    }
    else
    {
      boolean foundPosition = false;

      if (bluetoothPosition != null && bluetoothPosition.hasValidPosition())
      { // position from Bluetooth

        currentPosition = bluetoothPosition.getCurrentPosition();
        lastIndoorFixTime = System.currentTimeMillis();
        updatePositionType(IOnPositionCallback.PositionType.IS_INDOOR_LOCATION);
        foundPosition = true;
        updateStep = true;
      }
      else if (wifiRttPosition != null && wifiRttPosition.hasValidPosition())
      { // Try position by Wifi Rtt
        LatLong newPosition = wifiRttPosition.getCurrentPosition();
        lastIndoorFixTime = System.currentTimeMillis();
        // During the override window RTT fixes are taken as they are; otherwise they are blended
        // with the previous position.
        if (isOverrideActive())
        {
          currentPosition = newPosition;
        }
        else
        {
          currentPosition = LowpassFilter.lowpassFilter(currentPosition, newPosition, currentWeight);
        }
        updatePositionType(IOnPositionCallback.PositionType.IS_WIFI_RTT_LOCATION);
        foundPosition = true;
        updateStep = true;
      }

      else  if (networkPosition != null && networkPosition.hasValidPosition())
      { // then try by Network
        currentPosition = networkPosition.getCurrentPosition();
        updatePositionType(IOnPositionCallback.PositionType.IS_GPS_LOCATION);
        foundPosition = true;
        updateStep = true;
      }


      else if (wifiPosition != null && wifiPosition.hasValidPosition() && wifiPosition.getInaccuracy() < 15)
      {
        currentPosition = LowpassFilter.lowpassFilter(currentPosition, wifiPosition.getCurrentPosition(), currentWeight);
        updatePositionType(IOnPositionCallback.PositionType.IS_INDOOR_LOCATION);
        foundPosition = true;
        updateStep = true;
      }
      else
      {
        updatePositionType(IOnPositionCallback.PositionType.IS_FORCED_POSITION); // set type to default
      }
      // Set on every fallback pass, even if no provider had a fix, which restarts the 2500 ms step
      // window.
      lastFallbackTime = System.currentTimeMillis();


      // force a position on the step detection
      if (foundPosition && stepPosition != null)
      {
        stepPosition.forceCurrentPosition(currentPosition);
      }

    }

    // Speed in km/h from the stored position to the candidate. Above 7 km/h, outside an override,
    // the candidate is pulled toward the old position with weight 0.1833 to damp jumps.
    double distance = calculateSpeed(this.currentPosition, currentPosition);
    if (distance > 7 && !isOverrideActive()) // more then 7km/h
    {
      currentPosition = LowpassFilter.lowpassFilter(this.currentPosition, currentPosition, 0.18333333730697632);
      this.currentPosition = currentPosition; // force the corrected position as next currentPosition.
    }
    // Pushes the new position to every provider except network and ultrasonic, and resets the
    // timestamps. This only happens after a fallback provider supplied the fix.
    if (updateStep)
      forceCurrentPosition(currentPosition);
    // Stamped after the speed check, so the next call measures its speed over the time since this
    // one.
    lastSpeedTime = System.currentTimeMillis();
    this.currentPosition = currentPosition;

    return currentPosition;
  }

  /**
   * Provides the currently used position type, in order to allow the caller,
   * to take action upon need of the position precision.
   * (e.g. indoor requires floor plan, GPS requires GMaps)
   *
   * @return The current position type
   */
  public IOnPositionCallback.PositionType getCurrentPositionType()
  {
    return currentPositionType;
  }

  public IDebuggable getDebuggableObject()
  {
    // Returns the queued objects in FIFO order, or null once the queue is empty.
    if (debuggingQueue != null)
      return debuggingQueue.poll();
    return null;
  }

  /**
   * Returns the floor of the first floor provider in iteration order. If there is none, it returns
   * the floor of the last position iterated, or 0 when no positions are registered.
   */
  @Override
  public Integer getFloor()
  {
    Integer lastFloor = 0;
    Iterator<DevicePosition> positionIterator = devicePositions.values().iterator();
    while (positionIterator.hasNext())
    {
      DevicePosition next = positionIterator.next();
      if (next.isFloorProvider())
        return next.getFloor();
      lastFloor = next.getFloor();
    }
    return lastFloor;
  }

  /**
   * Calculate the smelter inaccuracy.
   * <p>
   * The average of all positional accuracies multiplies with a
   * safety buffer factor.
   *
   * @return The approximate deviation of the smelted position.
   */
  @Override
  public double getInaccuracy()
  {
    // Averages the inaccuracies of the valid positions and multiplies by 1.5, with a floor of 2. A
    // rise is filtered with weight 0.125 and a fall with 0.25, the result is divided by 1.1 and
    // capped at 10. For example, valid values 4 and 6 give (10 / 2) * 1.5 = 7.5 as the filter
    // target. With no valid position the previous value is kept, subject only to the cap.
    double old = inaccuracy;
    double buildInacc = 0;
    int count = 0;
    Iterator<DevicePosition> positionIterator = devicePositions.values().iterator();
    while (positionIterator.hasNext())
    {
      DevicePosition next = positionIterator.next();
      if (next.hasValidPosition())
      {
        buildInacc += next.getInaccuracy();
        count++;
      }
    }

    double safetyFactor = 1.5;//50 % higher than the average

    double newAcc = count == 0 ? inaccuracy : (buildInacc / count) * safetyFactor;
    // never smaller than two meters
    if (newAcc < 2) newAcc = 2;

    double finalFactor = 1.1; // slight reduction of the filtered value
    if (inaccuracy < newAcc && count > 0)
    {
      inaccuracy = LowpassFilter.lowpassFilter(old, newAcc, 0.125) / finalFactor;

    }
    else if (count > 0)
    {
      inaccuracy = LowpassFilter.lowpassFilter(old, newAcc, 0.25) / finalFactor;

    }
    inaccuracy = Math.min(10, inaccuracy);
    return inaccuracy;
  }

  /**
   * Returns the first registered provider of the given plugin type, or null.
   */
  public LatLong getPositionOfPositionProvider(ICps.Plugins provider)
  {
    Iterator<DevicePosition> positionIterator = devicePositions.values().iterator();
    while (positionIterator.hasNext())
    {
      DevicePosition next = positionIterator.next();
      if (next.getOwningPluginName() == provider)
      {
        return next.getCurrentPosition();
      }
    }
    return null;
  }

  /**
   * Returns the altitude in meters relative to the reference of the Smelter
   * @return The altitude in meters relative to the reference
   */
  public double getRelativeHeight()
  {
    return relativeHeight;
  }

  @Override
  public void hadWifiMovement(UUID callingUuid)
  {
    if (devicePositions.containsKey(callingUuid))
    {//only execute if ok with that uuid
      // A call from one registered provider notifies every DevicePosition, not just the caller's.
      for (DevicePosition devpos : devicePositions.values())
      {
        devpos.hadWifiMovement();
      }
    }
  }

  @Override
  public void hasValidPosition(UUID callingUuid)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).hasValidPosition();
  }

  @Override
  public void insertBearing(UUID callingUuid, double bearing)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).insertBearing(bearing);
  }

  @Override
  public void insertBearingAndDistance(UUID callingUuid, double bearing, double distance)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).insertBearingAndDistance(bearing, distance);
  }

  @Override
  public void insertInaccuracy(UUID callingUuid, double inaccuracy)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).insertInaccuracy(inaccuracy);
  }





  public void insertNewPositionAndDeviation(UUID callingUuid, LatLong newLocation, double accuracy, NetworkPosition.PositionType isGps)
  {

    // Network and passive fixes reset the position type to IS_FORCED_POSITION before the fix is
    // stored.
    if (isGps == NetworkPosition.PositionType.NETWORK || isGps == NetworkPosition.PositionType.PASSIVE)
    {
      updatePositionType(IOnPositionCallback.PositionType.IS_FORCED_POSITION);
    }
    insertNewPositionAndDeviation(callingUuid, newLocation, accuracy);
  }

  public void insertNewPositionAndDeviation(UUID callingUuid, LatLong newLocation, double accuracy)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).insertNewPositionAndDeviation(newLocation, accuracy);
  }

  public void insertPressure(float newVal)
  {
    // A lastPressure of 0 marks the first reading after construction or after
    // resetPressureRelativity; that reading becomes the reference. Later readings are turned into
    // a height in meters relative to the reference by SensorManager.getAltitude.
    if (lastPressure != 0)
    {
      relativeHeight = SensorManager.getAltitude(referencePressure, newVal);
      // keep a history of the recent relative heights
      double now = System.currentTimeMillis();
      // Entries older than 7000 ms are pruned before the new height is appended, so the history
      // covers a sliding 7-second window.
      pressureHistory.removeIf(x -> isPressureExpired(now, x));
      pressureHistory.add(new Pair<>(System.currentTimeMillis(), relativeHeight));
    }
    else
    {
      referencePressure = newVal;
    }

    lastPressure = newVal;
  }

  public boolean isWifiLockDisabled(int index)
  {
    // Indexes into a snapshot of the map's values, whose order is not fixed. An index at or beyond
    // the size returns true.
    ArrayList<DevicePosition> positions = new ArrayList<>(devicePositions.values());
    if (index < positions.size())
      return positions.get(index).isWifiLockDisabled();
    return true;
  }

  @Override
  public LatLong getCurrentPosition(UUID callingUuid)
  {
    if (devicePositions.containsKey(callingUuid))
      return devicePositions.get(callingUuid).getCurrentPosition();
    return null;
  }

  /**
   * Package-private; leaves the position type null until the next updatePositionType call.
   */
  void clearPositionType()
  {
    this.currentPositionType = null;
  }
  /**
   * The window lasts the given seconds plus 15, so 5 gives 20 s from now. The field is static, so
   * every Smelter shares it.
   */
  void startOverrideWindow(long seconds)
  {
    overrideUntilMillis = System.currentTimeMillis() + (seconds + 15) * 1000;
  }

  public void removeOldDevicePositioner(UUID uuid)
  {
    if (devicePositions.containsKey(uuid))
    {
      DevicePosition pos = devicePositions.get(uuid);
      devicePositions.remove(uuid);
      // Refreshes the cached references so the removed provider is no longer consulted in
      // getCurrentPosition.
      updatePositionReferences();

    }

  }

  /**
   * Zeroing lastPressure makes the next insertPressure call take its reading as the new reference.
   */
  public void resetPressureRelativity()
  {
    lastPressure = 0f;
    referencePressure = 0f;
  }

  public void setBarometerAvailable(boolean isAvailable)
  {

    // Without a barometer, floorChangeAllowedByBarometer depends only on the override window.
    barometerAvailable = isAvailable;
  }

  @Override
  public void setInvalidPosition(UUID callingUuid)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).setPositionInvalid();
  }

  @Override
  public void setValidPosition(UUID callingUuid)
  {
    if (devicePositions.containsKey(callingUuid))
      devicePositions.get(callingUuid).setPositionValid();
  }

  public void writeToDebuggingBridge(IDebuggable obj)
  {
    debuggingQueue.add(obj);
  }
}
