/*
 * Turns Wi-Fi distance estimates into a device position. It registers with the shared scanner's
 * fingerprinter, and each result report makes it take the current fingerprints and keep stations
 * that have a stored hotspot and steady, near estimates. With at least three stations left, the
 * weighted average of the other hotspots' coordinate offsets from the first sorted station's
 * hotspot gives the position, which goes with a debug map to the registered IWifiPositionCallback.
 */
package com.dratetro.cps.wifi;

import android.content.Context;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.DebugObject;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiHandler;
import com.dratetro.cps.interfaces.IWifiPositionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implementation of the RSSI-Method
 *
 */
public class WifiPositioner implements IWifiHandler, IWifiFMeasurementCallback{

	/**
	 * DistanceFactor
	 */
	private static double maxDistanceDifference = 1.75;

	/**
	 * Pool of stations
	 */
	private LinkedList<WifiStationPrint> stations = null;
	/**
	 * Context of Device
	 */
	private Context context = null;
	/**
	 * WifiDataProvider
	 */
	private final WifiScanner wifiScanner;
	/**
	 * Database Connection
	 */
	private CacheDBAdapter dbAdapter = null;

	private IWifiPositionCallback positionCallback = null;

	private boolean scanning = true;

	/**
	 * Constructor
	 * registers and starts WifiScanner
	 */
	public WifiPositioner(Context context){
		this.context = context;

		// Initialize DB with predefined hotspots
		CreateWiFiDBObjects con = new CreateWiFiDBObjects(this.context);

		// Runs after the predefined hotspots have been written, so their records exist before this
		// class registers for results.
		this.wifiScanner = WifiScanner.getInstance(context, this);
		this.wifiScanner.getWifiFingerPrinter().registerWifiHandler(this);

		this.dbAdapter = new CacheDBAdapter(this.context);
		this.dbAdapter.open();
		this.stations = new LinkedList<>();
	}

	/**
	 * BCPS method which computes the position using
	 * RSSI values of near Wifis
	 * :: <code>stationMap</code> Map of stations to be used
	 */
	private void multilaterate(HashMap<String, WifiStationPrint> stationMap) {
		ArrayList<WifiStationPrint> candidates = new ArrayList<WifiStationPrint>(10);
		for(Map.Entry<String, WifiStationPrint> entry : stationMap.entrySet()){
			WifiStationPrint c = entry.getValue();
			long presentTimeStamp = System.currentTimeMillis();
			if(candidates.contains(c))
				continue;

			if(c.getBssid().contains("00:00:00:00:00:00")) {
				continue;
			}

			// Only stations with a stored hotspot record are used, because computePosition reads
			// each candidate's coordinates from the database.
			if(this.dbAdapter.getHotspot(c.getBssid()) == null) {
				continue;
			}

			// Keeps a station only if its last distance difference is below 1.75 and its distance
			// estimate is below 20.
			if(c.lastDistanceDifference() < WifiPositioner.maxDistanceDifference	&&
					c.getDistance() < 20)	{
				candidates.add(c);
			}
		}

		if(candidates.size() < 3)
			return;

		computePosition(candidates);
	}

	/**
	 * Computes the final position for user using BCPS
	 * :: <code>candidates</code> List of possible wifistations
	 */
	private void computePosition(ArrayList<WifiStationPrint> candidates) {
		// Sorting uses WifiStationPrint's own ordering; the first candidate after sorting becomes
		// the base, and its hotspot is the reference point.
		Collections.sort(candidates);
		HashMap<String, Object> dm = new HashMap<>();

		WifiStationPrint baseStation = candidates.get(0);
		double baseDistance = baseStation.getDistance();
		LatLong centroid = this.dbAdapter.getHotspot(baseStation.getBssid()).getLatLong();
		// Both shifts cancel in the offset step below, where at minus latOffset equals the other
		// hotspot's latitude minus the base's; for example, 51.95 against 51.94 gives 0.01.
		double latOffset = centroid.latitude+90.0;	//needed to convert (-90..90) to (0..180)
		double lngOffset = centroid.longitude+180.0;//needed to convert (-180..180) to (0..360)

		// canonical base mean
		double meanDistance = 0;
		for(int i=1;i<candidates.size();i++)	{
			WifiStationPrint ac = candidates.get(i);
			meanDistance += Utils.distance(
					centroid
					,this.dbAdapter.getHotspot(ac.getBssid()).getLatLong()
			);
		}
		// Mean distance from the base hotspot to the other stored hotspots; with at least three
		// candidates the divisor is at least two.
		meanDistance = meanDistance / (candidates.size() - 1);

		double maxDistance = 0;

		// refine max limit of base circle
		for(int i=1;i<candidates.size();i++)	{
			WifiStationPrint ac = candidates.get(i);
			if(Utils.distance(
					centroid
					,this.dbAdapter.getHotspot(ac.getBssid()).getLatLong()
			) > meanDistance * 2.0) // throw out wifis with more than double avgdistance
			{
				// A hotspot more than twice the mean away is dropped, and i steps back so the
				// element that moves into this index is not skipped. With a mean of 40, a hotspot
				// at 90 goes, and if the farthest one kept is at 50, maxDistance becomes 40, which
				// is 80 percent of it.
				candidates.remove(ac);
				i--;
			} else	{
				double tmp = Utils.distance(
						centroid
						,this.dbAdapter.getHotspot(ac.getBssid()).getLatLong()
				);
				if(tmp * 0.8 > maxDistance)
					maxDistance = tmp * 0.8;
			}
		}

		double distRelation;
		double basedist = baseDistance;
		double cd = 0;
		// maxd is the distance estimate of the last candidate, read after the removals.
		double maxd = candidates.get(candidates.size() - 1).getDistance();

		dm.put("wifi_pos0",centroid);
		dm.put("wifi_dist0",baseDistance);

		if(maxd > maxDistance)
		{
			distRelation = (Utils.percentFromLocalBoundries(maxd, 0, maxDistance)) / 100;
		}	else	{
			distRelation = 1.0;
		}

		basedist *= distRelation;
		basedist *= (Utils.percentFromLocalBoundries(maxDistance, 0, basedist)) / 100.0;

		double relLat = 0;
		double relLng = 0;

		for(int i = 1;i < candidates.size(); i++)	{
			WifiStationPrint ac = candidates.get(i);
			double z = ac.getDistance();
			double r = Utils.distance(
					centroid
					,this.dbAdapter.getHotspot(ac.getBssid()).getLatLong()
			);

			cd = z * distRelation;
			cd *= (Utils.percentFromLocalBoundries(maxDistance, 0, cd)) / 100.0;

			LatLong cp = this.dbAdapter.getHotspot(ac.getBssid()).getLatLong();

			double at = cp.latitude+90.0; //needed to convert (-90..90) to (0..180)  
			double ag = cp.longitude+180.0; //needed to convert (-180..180) to (0..360)

			double skal = 0;

			// x is ninety percent of the scaled base distance; skal is one minus
			// Utils.percentFromLocalBoundries(r, x, cd) / 100 and weights this hotspot's
			// coordinate offset from the base.
			double x = basedist * 0.9;  //consider overlapping
			skal = (Utils.percentFromLocalBoundries(r,x,cd)) / 100;
			skal = 1 - skal;

			relLat += (at - latOffset ) * skal;
			relLng += (ag - lngOffset) * skal;

			dm.put("wifi_pos"+i,cp);
			dm.put("wifi_dist"+i,cd);

		}

		// The sum is divided by a count that includes the base, whose own offset is zero, which
		// pulls the result toward it: weighted latitude offsets of 0.01 and 0.02 with three
		// candidates move the base latitude by 0.01.
		double finLat =  centroid.latitude + ((relLat) / candidates.size());
		double finLng =  centroid.longitude + ((relLng) / candidates.size());

		try {
			LatLong myPosition = new LatLong(finLat,finLng);

			int detectedProviders = candidates.size();
			DebugObject o = new DebugObject();
			o.setDebuggingObject(dm);
			o.setType(IDebuggable.DEBUG_TYPE.WIFI_MAPPOSITION);

			positionCallback.onNewDebugginObject(o);

			triggerCallback(myPosition);
		}	catch (Exception e)	{
			// do nothing
		}
	}

	/**
	 * @see IWifiHandler
	 */
	@Override
	public void receiveResults(Double value) {
		// The reported value is not used; the position is recomputed from the fingerprinter's
		// current map.
		multilaterate(
				wifiScanner
						.getWifiFingerPrinter()
						.getFingerPrints()
		);
	}

	/**
	 * Register Handler in this class
	 * @param handler
	 */
	public void registerWifiFingerPrintCallback(IWifiPositionCallback handler){
		// Only one callback is held; registering another replaces it.
		this.positionCallback = handler;
	}

	public void startScan() {
		this.wifiScanner.startScan();
	}

	public void stopScan() {
		this.scanning = false;
		this.wifiScanner.stopScan();
	}

	/**
	 * Triggers the Callback to receive new Position
	 * :: LatLong new position in WGS-84-System
	 */
	public void triggerCallback(LatLong position){
		if(this.positionCallback != null) {
			this.positionCallback.onNewFingerPrint(position);
		}
	}

	/**
	 * Unregister Handler
	 */
	public void unregisterWifiFingerPrintCallback(){
		this.positionCallback = null;
	}

	/**
	 * @see IWifiFMeasurementCallback
	 */
	@Override
	public void onNewMeasurement(Hotspot hotspot) {
	}
}
