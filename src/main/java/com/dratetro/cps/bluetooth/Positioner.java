/*
 * Turns each batch of Bluetooth beacon scan results into position and floor estimates, which go to
 * an IBeaconPositionCallback. processBeacons filters the beacons twice through isBeaconACandidate,
 * once for positioning and once for floor detection. It sends the first list to calculatePosition
 * and the second to determineFloor. calculatePosition either runs one pass of refinePosition over
 * several beacons or, once a single beacon has stayed the only candidate long enough, reports that
 * beacon's own location. The forced floor, device type and time windows are static, so
 * setIsFastDevice, setIsSlowDevice and forceFloor change the filtering for every instance and for
 * the static candidate checks.
 */
package com.dratetro.cps.bluetooth;

import android.content.Context;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.database.BeaconDBHelper;
import com.dratetro.cps.helper.DebugObject;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.IBeaconScanCallback;
import com.dratetro.cps.interfaces.IDebuggable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Stability counters and the last floor beacon carry state from one batch to the next, so results
 * depend on the order in which batches arrive.
 */
public class Positioner implements IBeaconScanCallback {
    // a beacon must have been seen within this window (ms) to count as a candidate
    private static int resultsWindowMs = 5000;

    /**
     * Exclusive upper bound on the smoothed distance of a position candidate; it is also the
     * multiplier that turns a single beacon's distance into its reported deviation.
     */
    public static final double BEACONS_MAX_DISTANCE = 15;
    public static final double BEACON_MAX_DIST_FOR_FLOORCHANGE = 3.5; // the maximum distance for a beacon to flip our determined floor back or forth
    public static final int BEACON_FLOORCHECK_SAME_BEACON_HITS = 9; // the minimum times a beacon must be the min distance to change the floor
    public static final int BEACON_FLOORCHECK_SAME_BEACON_HITS_BAROMETER_AVAILABLE = 45; // the minimum times a beacon must be the min distance to change the floor // if we have barometer available we need that high counts

    /**
     * Window for counting a beacon's recent results against minResultCount; setIsFastDevice lowers
     * it to 2801 together with resultsWindowMs.
     */
    public static int BEACONS_RESULTS_SINCE = 5000;

    /**
     * Minimum number of results inside BEACONS_RESULTS_SINCE that a beacon needs to be any kind of
     * candidate: 1 by default, 2 after setIsFastDevice.
     */
    private static int minResultCount = 1;

    private final int[] recentFloorCounts = new int[3];

    private long lastProcessedTime = 0;
    private static Positioner instance;
    private final IBeaconPositionCallback positionCallback;
    private static BluetoothLEProvider.BLEDeviceType deviceType = BluetoothLEProvider.BLEDeviceType.NOT_DETERMINED;

    /**
     * Floor from which the position filter accepts non-floating beacons; it starts at 0 and
     * changes only through forceFloor.
     */
    private static int forcedFloor= 0;
    private final ArrayList<IBeaconProximityCallback> proximityCallbacks = new ArrayList<>();
    private final BeaconDBHelper beaconDBHelper;
    /**
     * Counts consecutive single-candidate batches with the same identifier, capped at 6; see
     * calculatePosition.
     */
    private int stableCount = 0;
    private String lastUniqueIdentifier = null;
    /**
     * Beacon that decided the floor in the previous determineFloor call; each new decision is
     * compared with it to grow or reset floorHits.
     */
    private Beacon lastFloorBeacon = null;
    /**
     * Consecutive floor decisions that agree with the previous beacon or its floor, capped at
     * BEACON_FLOORCHECK_SAME_BEACON_HITS.
     */
    private int floorHits = 0;

    /**
     * Registers itself as the instance that getInstance returns, so a later construction replaces
     * an earlier one there.
     */
    public Positioner(Context context, IBeaconPositionCallback positionCallback) {
        Positioner.instance = this;
        this.positionCallback = positionCallback;

        this.beaconDBHelper = new BeaconDBHelper(context);


    }

    /**
     * Shifts the guess by a weighted average of each candidate's latitude and longitude offset,
     * then repeats depth-1 more times from the new guess and reports only the final result. The
     * list is sorted in place, so the caller's list order changes. candidates must be non-empty,
     * since get(0) throws otherwise. With a guess given, the geometric distance from the first
     * candidate to the guess replaces that candidate's measured distance.
     */
    private void refinePosition(List<Positionable> candidates, LatLong nextGuess, int depth) {
        Collections.sort(candidates);
        double totalDiffLat = 0;
        double totalDiffLng = 0;

        HashMap<String,Object> debuggingObject = new HashMap<>();
        Positionable firstBeacon = candidates.get(0);
        // without a previous guess the nearest beacon is the reference point
        boolean startFromFirstBeacon = nextGuess == null;
        double startingDistance;
        if (startFromFirstBeacon) {
            startingDistance = firstBeacon.getDistance();
            nextGuess = firstBeacon.getLatLong();
        } else {
            startingDistance = Utils.distance(firstBeacon.getLatLong(), nextGuess);
        }

        // The +90 and +180 shifts apply equally to the reference and test coordinates, so they
        // cancel in diffLat and diffLng, leaving plain degree differences.
        double refLat = nextGuess.latitude + 90;
        double refLng = nextGuess.longitude + 180;

        double lastBeacondistance =  candidates.get(candidates.size()-1).getDistance();
        double totalDistances = startingDistance;
        debuggingObject.put("beacon_pos0",nextGuess);
        debuggingObject.put("beacon_dist0",startingDistance);
        // Scales startingDistance by the percentage Utils gives for the last candidate's distance
        // between 0 and startingDistance; the result sets the lower bound for every weight below
        // and picks the correction factor.
        double referenceDiff = Utils.percentFromLocalBoundries(lastBeacondistance,0, startingDistance) / 100d * startingDistance;

        // Without a previous guess, index 0 is the reference and its offset would be zero, so it
        // is skipped; it still counts in the divisor below, which pulls the average toward it.
        for (int i = startFromFirstBeacon ? 1 : 0; i < candidates.size(); i++) {
            Positionable beacon = candidates.get(i);
            double beaconDistance = beacon.getDistance();
            double distance = Utils.distance(nextGuess, beacon.getLatLong());
            // the weight of the beaconstategy
            LatLong beaconLocation = beacon.getLatLong();
            double testLat = beaconLocation.latitude + 90;
            double testLng = beaconLocation.longitude + 180;
            double percent = Utils.percentFromLocalBoundries(distance, referenceDiff *0.9, beaconDistance);
            // A percent of 0 gives weight 1 and a percent of 100 gives weight 0; a percent above
            // 100 makes the weight negative, which pushes the guess away from that beacon.
            double weight = 1 - (percent / 100d);

            double diffLat = testLat - refLat;
            double diffLng = testLng - refLng;

            totalDiffLat += diffLat * weight;
            totalDiffLng += diffLng * weight;
            totalDistances += beaconDistance;

            // When a previous guess was given, i starts at 0, so the beacon_pos0 and beacon_dist0
            // entries are overwritten with the first candidate's values.
            debuggingObject.put("beacon_pos"+i,beaconLocation);
            debuggingObject.put("beacon_dist"+i,beaconDistance);
        }

        double correctionFactor = 1.0;

        // Small reference differences damp the shift. For example, referenceDiff 0.07 gives factor
        // 0.55, so a summed latitude offset of 0.0002 over 2 candidates moves the guess by 0.0001
        // * 0.55 = 0.000055.
        if (referenceDiff < 0.06) {
            correctionFactor = 0.3;
        } else if (referenceDiff < 0.08) {
            correctionFactor = 0.55;
        } else if(referenceDiff < 0.1) {
            correctionFactor = 0.75;
        }

        totalDiffLat /= candidates.size();
        totalDiffLat *= correctionFactor;
        double newLat = nextGuess.latitude + totalDiffLat;
        totalDiffLng /= candidates.size();
        totalDiffLng *= correctionFactor;
        double newLng = nextGuess.longitude + totalDiffLng;

        LatLong nextGuessLatLng = new LatLong(newLat, newLng);
        // startingDistance plus the measured candidate distances, divided by the candidate count,
        // is reported as the deviation.
        double avgTotalDistances = totalDistances / candidates.size();

        DebugObject debugObject = new DebugObject();
        debugObject.setDebuggingObject(debuggingObject);
        debugObject.setType(IDebuggable.DEBUG_TYPE.BLE_IBEACON_MAPPOSITION);
        // A debug object is sent on every pass before any recursion, so a depth-n run emits n of
        // them.
        positionCallback.onNewDebugginObject(debugObject);

        // calculatePosition passes depth 1, so from there a single pass runs and the callback
        // fires at once.
        if (depth > 1) {
            refinePosition(candidates, nextGuessLatLng, depth - 1);
            new StringBuilder().append("###ITERATION ").append(depth).append(" LATLONG: ").append(nextGuessLatLng);
        } else {
            triggerCallback(nextGuessLatLng, avgTotalDistances,null,null,candidates.size());
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("");
            logBuilder.append("#####TRIGGERED CB WITH DEVIATION OF: " + avgTotalDistances + " #####\n");
            logBuilder.append("#####NEW POSITION: " + nextGuessLatLng + " #####\n");
            logBuilder.append("#####BEACONS#####\n");
            for (Positionable beacon : candidates) {
                if(beacon instanceof Beacon){
                    Beacon beaconDataWrapper = (Beacon) beacon;
                    logBuilder.append("BeaconDataWrapper ")
                            .append(beaconDataWrapper.getMinor())
                            .append(" uf last ")
                            .append(resultsWindowMs / 1000).append("s: ").append(beaconDataWrapper.getUpdateFrequency(resultsWindowMs))
                            .append(" uf ")
                            .append("overall: ").append(beaconDataWrapper.getUpdateFrequency())
                            .append(" Distance: ").append(beaconDataWrapper.getDistance())
                            .append("\n");
                }

            }

        }
    }

    /**
     * Reports nothing for this batch unless the beacon's location is known and its distance is
     * below 7.5.
     */
    private void triggerSingleBeaconPosition(Positionable beaconDataWrapper) {
        if(beaconDataWrapper.getLatLong() != null && beaconDataWrapper.getDistance() < 7.5){
            // Trigger Single Beacon Position
            new StringBuilder().append("Got new current Position from single BeaconDataWrapper:")
                    .append(beaconDataWrapper.getLatLong().latitude).append(" - ")
                    .append(beaconDataWrapper.getLatLong().longitude);
            // The deviation is distance times BEACONS_MAX_DISTANCE, so a distance of 2 gives 30.
            // For candidates from processBeacons, the floor flag can only be set for a floating
            // beacon, because the position filter admits other beacons only on the forced floor.
            triggerCallback(beaconDataWrapper.getLatLong(), beaconDataWrapper.getDistance() * Positioner.BEACONS_MAX_DISTANCE, null,  beaconDataWrapper.getFloor() != forcedFloor && beaconDataWrapper.getDistance() < Positioner.BEACON_MAX_DIST_FOR_FLOORCHANGE, 1);
        }

    }

    /**
     * Returns the most recently constructed instance, or null before any construction.
     */
    public static Positioner getInstance(){
        return Positioner.instance;
    }

    /**
     * Passes floatingCheck as false, so relative beacons fail the position check.
     */
    public static boolean isBeaconACandidate(Beacon wrapper, boolean isPositionCheck) {
        return isBeaconACandidate(wrapper,isPositionCheck,false);
    }

    /**
     * Duplicates are not checked; removeProximityCallback takes out one occurrence per call.
     */
    public void addProximityCallback(IBeaconProximityCallback iCallback){
        this.proximityCallbacks.add(iCallback);
    }

    /**
     * An empty list leaves all state unchanged.
     */
    public void calculatePosition(List<Positionable> candidates) {

        if (candidates.size() > 1) {
            // With several candidates, one refinement pass runs and stability tracking is reset,
            // so a following lone beacon has to start over.
            refinePosition(candidates, null, 1);
            lastUniqueIdentifier = null;
            stableCount = 0;
        }else if (candidates.size() == 1 && stableCount > 5 && candidates.get(0).getUniqueIdentifier().equals(lastUniqueIdentifier)){
            triggerSingleBeaconPosition(candidates.get(0));
        }else if(candidates.size() == 1 && candidates.get(0).getUniqueIdentifier().equals(lastUniqueIdentifier)){
            lastUniqueIdentifier = candidates.get(0).getUniqueIdentifier();
            // The cap at 6 keeps the counter bounded; the reporting branch above leaves it
            // unchanged.
            stableCount = Math.min(6,++stableCount);
        } else if(candidates.size() == 1){
            // A different lone beacon restarts the count.
            lastUniqueIdentifier = candidates.get(0).getUniqueIdentifier();
            stableCount = 0;
        }
    }

    /**
     * Lists in-database beacons with at least one result in a fixed 5000 ms window, which does not
     * follow resultsWindowMs, so setIsFastDevice does not narrow it.
     */
    public void debugBeacons(HashMap<String, Beacon> beacons) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Beacons in the last ").append(5000).append(" msec:\n");
        for (Beacon beaconDataWrapper : beacons.values()) {
            if (beaconDataWrapper.isInDB() && beaconDataWrapper.numberOfResultsSince(5000) >= 1) {
                logBuilder.append(beaconDataWrapper.getMajor())
                        .append(":").append(beaconDataWrapper.getMinor())
                        .append(" Floor: ").append(beaconDataWrapper.getFloor())
                        .append(" Results: ").append(beaconDataWrapper.numberOfResultsSince(5000))
                        .append(" Dist: ").append(beaconDataWrapper.getDistance())
                        .append("\n");
            }
        }
    }

    /**
     * Takes the floor of the nearest non-floating beacon by Kalman-filtered distance. It reports
     * that floor only when it differs from the forced floor, has held for enough calls, and either
     * stands apart by more than the beacon's fcc or is ambiguous. Every element must be a Beacon,
     * because the cast throws otherwise.
     */
    public void determineFloor(ArrayList<Positionable> floorsCandidates) {
        // Both extremes start at 1, so midDistance is half the spread from min(1, nearest) to
        // max(1, farthest). Distances 0.8 and 2.4 give 0.8, while 1.5 and 2.0 give (2.0 - 1) * 0.5
        // = 0.5.
        double maxDistance = 1;
        double minDistance = 1;
        ArrayList<Beacon> floorsCandidatesSorted = new ArrayList<>(floorsCandidates.size());

        for(Positionable positionable : floorsCandidates){
            Beacon candidate = (Beacon) positionable;
            floorsCandidatesSorted.add(candidate);
            minDistance = Math.min(minDistance, candidate.getDistanceKalmanFiltered());
            maxDistance = Math.max(maxDistance,candidate.getDistanceKalmanFiltered());
        }

        double midDistance = (maxDistance - minDistance) * 0.5;
        floorsCandidatesSorted.sort(Comparator.comparingDouble(Beacon::getDistanceKalmanFiltered));
        boolean ambigious = false;
        boolean fccExceeded = false;
        double fcc = -1;
        Integer floor = null;
        // only the nearest non-floating beacon decides the floor
        for (Beacon beacon : floorsCandidatesSorted) {
            if(beacon.isFloating()){
                continue;
            }

            // Stays 5 when there is no other non-floating beacon, so fccExceeded then depends only
            // on fcc being below 5.
            double midDistanceInternal = 5;
            for(Beacon beaconForComparison : floorsCandidatesSorted){
                if(beacon.equals(beaconForComparison)|| beaconForComparison.isFloating() ){
                    continue;
                }
                midDistanceInternal = Math.abs(beacon.getDistanceKalmanFiltered() - beaconForComparison.getDistanceKalmanFiltered());
                // A beacon on another floor within midDistance marks the result ambiguous. A
                // beacon on the same floor adds 5 to the gap and the scan goes on. The first
                // farther beacon on another floor ends the scan and keeps its gap.
                if(!beacon.getFloor().equals(beaconForComparison.getFloor()) && midDistanceInternal < midDistance ){
                    ambigious = true;
                    break;
                }else if(beacon.getFloor().equals(beaconForComparison.getFloor())){
                    midDistanceInternal += 5;
                }else{
                    break;
                }
            }
            // A new floor needs ten consecutive decisions: the first resets floorHits to 0, and
            // nine more raise it to BEACON_FLOORCHECK_SAME_BEACON_HITS. On the very first call
            // lastFloorBeacon is null, so the count resets.
            if(beacon.equals(lastFloorBeacon) || (lastFloorBeacon != null && beacon.getFloor().equals(lastFloorBeacon.getFloor()))){
                if (floorHits < BEACON_FLOORCHECK_SAME_BEACON_HITS) {
                    floorHits++;
                }
            }else{
                floorHits = 0;
            }

            lastFloorBeacon = beacon;
            fcc = beacon.getFcc();
            // Compares the gap left by the inner loop with the beacon's fcc; that gap is to the
            // last beacon compared, plus 5 if that beacon shared the floor.
            fccExceeded = midDistanceInternal > fcc;
            floor = beacon.getFloor();

            break;
        }

        new StringBuilder().append("DETERMINED FLOOR: ").append(floor).append(" ambigious: ").append(ambigious)
                .append(" fcc: ").append(fcc).append(" beaconhits: ").append(floorHits);
        // floorHits stays at the cap once it gets there, so the floor is reported again on every
        // later call that still meets the other conditions; position and deviation are sent as
        // null.
        if (floor != null && floor != forcedFloor && (fccExceeded || ambigious) && floorHits == BEACON_FLOORCHECK_SAME_BEACON_HITS) {
            new StringBuilder().append("SELECTED FLOOR: ").append(floor).append(" ambigious: ").append(ambigious)
                    .append(" fcc: ").append(fcc);
            triggerCallback(null,null,floor,ambigious,floorsCandidatesSorted.size());
        }
    }



    /**
     * The argument is unboxed, so null throws. The value decides which beacons pass the position
     * check and when the single-beacon floor flag is set.
     */
    public void forceFloor(Integer floor) {
        forcedFloor = floor;
    }
    /**
     * Inverse-distance weighted average of beacon positions. Each distance term is d/d, which is
     * 1, so the reported deviation is the harmonic mean of the distances. Distances 1 and 3 give
     * weights 1 and 1/3, a position of 0.75 times the first beacon's coordinates plus 0.25 times
     * the second's, and a deviation of 2 / (4/3) = 1.5. A zero distance makes the weights
     * infinite.
     */
    protected LatLong multilaterateWeightedAverage(List<Positionable> beaconWrappers) {


        double latMod = 0;
        double weight = 0;
        double lngMod = 0;
        double distance = 0;
        for (Positionable b : beaconWrappers) {
            latMod += b.getLatLong().latitude / b.getDistance();
            lngMod += b.getLatLong().longitude / b.getDistance();
            distance += b.getDistance() / b.getDistance();
            weight += 1 / b.getDistance();

        }

        LatLong posResult = new LatLong(latMod / weight,lngMod / weight);
        triggerCallback(posResult,distance / weight,null,false,beaconWrappers.size());

        return posResult;
    }

    /**
     * One beacon can land in both lists, and position work runs before floor work. Any exception
     * is caught, which ends work on that batch only. A null map does nothing.
     */
    @Override
    public void processBeacons(HashMap<String, Beacon> beacons) {

        try{
            ArrayList<Positionable> currentCandidates = new ArrayList<>(16);
            ArrayList<Positionable> floorCandidates = new ArrayList<>(16);

            if(beacons != null){
                for (Beacon beacon : beacons.values()) {
                    if (isBeaconACandidate(beacon, true)){
                        currentCandidates.add(beacon);
                    }

                    if(isBeaconACandidate(beacon, false)) {
                        floorCandidates.add(beacon);
                    }

                }

                // The debug listing and the position step run only when there is at least one
                // position candidate.
                if (currentCandidates.size() > 0) {
                    debugBeacons(beacons);
                    new StringBuilder().append("##Number of current candidates: ").append(currentCandidates.size())
                            .append(" out of ").append(beacons.size());

                    this.calculatePosition(currentCandidates);
                    lastProcessedTime = System.currentTimeMillis();
                }

                if(floorCandidates.size() > 0){
                    determineFloor(floorCandidates);
                }
            }
        }catch (Exception ex){
            ex.toString();
        }
    }

    /**
     * ArrayList.remove takes out the first matching occurrence and does nothing if the callback is
     * absent.
     */
    public void removeProximityCallback(IBeaconProximityCallback iCallback){
        this.proximityCallbacks.remove(iCallback);
    }

    /**
     * Narrows both result windows to 2801 ms and requires two results per window. The smoothing
     * window in isBeaconACandidate becomes 2000 ms, the same as for an undetermined device.
     */
    public void setIsFastDevice() {
        Positioner.deviceType = BluetoothLEProvider.BLEDeviceType.FAST_DEVICE;
        Positioner.resultsWindowMs = 2801;
        Positioner.BEACONS_RESULTS_SINCE = 2801;
        Positioner.minResultCount = 2;
    }

    /**
     * Only switches the smoothing window in isBeaconACandidate to 5000 ms; the result windows and
     * minResultCount keep their current values, so it does not undo setIsFastDevice.
     */
    public void setIsSlowDevice() { Positioner.deviceType = BluetoothLEProvider.BLEDeviceType.SLOW_DEVICE; }


    /**
     * Position updates arrive here with a null floor, and floor updates with a null position and
     * deviation.
     */
    public void triggerCallback(LatLong position, Double deviation, Integer floor, Boolean ambiguousFloor, Integer particles) { positionCallback.onNewBeaconPosition(position,deviation,floor, ambiguousFloor,particles); }

    // floatingCheck lets relative beacons pass the position check
    public static boolean isBeaconACandidate(Beacon beaconDataWrapper, boolean isPositionCheck,boolean floatingCheck) {
        // The number of results in this window (5000 ms for slow devices, 2000 ms otherwise)
        // decides how getDistanceSmoothed smooths the distance.
        int maxBeaconResultsSince = deviceType == BluetoothLEProvider.BLEDeviceType.SLOW_DEVICE ? 5000 : 2000;
        double distance = beaconDataWrapper.getDistanceSmoothed(beaconDataWrapper.numberOfResultsSince(maxBeaconResultsSince));

        // Both checks require a recent sighting, a database entry and the minimum result count.
        // The position check then needs 0 < distance < 15, the forced floor or a floating beacon,
        // and a non-relative beacon unless floatingCheck is set. The floor check needs a distance
        // below 3.5 and a beacon that is neither floating nor relative.
        return (beaconDataWrapper.getLastSeen() >= System.currentTimeMillis() - resultsWindowMs &&
                beaconDataWrapper.isInDB() &&
                beaconDataWrapper.numberOfResultsSince(BEACONS_RESULTS_SINCE) >= minResultCount) &&
                (isPositionCheck ?
                distance < Positioner.BEACONS_MAX_DISTANCE && distance > 0 && (beaconDataWrapper.getFloor() == Positioner.forcedFloor || beaconDataWrapper.isFloating()) && (!beaconDataWrapper.isRelative() || floatingCheck)
                :
                distance < Positioner.BEACON_MAX_DIST_FOR_FLOORCHANGE && !beaconDataWrapper.isFloating() && !beaconDataWrapper.isRelative());
    }

}
