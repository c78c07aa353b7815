package com.dratetro.cps.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class for the use of WiFi signals
 *
 */

public class WifiFingerPrinter {

	/**
	 * Time frame for last active wifi
	 */
	private final long sampleTimeoutMillis = 2000;

	/**
	 * Time frame for real measurement
	 */
	private final long measurementTimeoutMillis = 1500;

	/**
	 * Number of levels used for calculating the signal level
	 */
	private final int maxWifiCount = 500;

	/**
	 * active Scanned Wifis
	 */
	private HashMap<ScanResult, Long> scanResults = null;

	/**
	 * registered handlers
	 */
	private LinkedList<IWifiHandler> handlers = null;


	private CacheDBAdapter dbAdapter = null;

	/**
	 * Last computed average. In measurement mode it is re-sent unchanged.
	 */
	private double averageDistance = 0.0;

	/**
	 * flag for measurement mode
	 */
	private LatLong measurementPoint = null;

	/**
	 * callbacks for last measurement callbacks to distance
	 */
	private LinkedList<IWifiFMeasurementCallback> measurementCallbacks = null;

	/**
	 * Container class for calculating distance
	 */
	private HashMap<String, WifiStationPrint> fingerPrints = null;

	/**
	 * Protected Constructor w/ measurement callbacks
	 *
	 * :: <code>context</code> Context of Device
	 * :: <code>handler</code> Handler to distribute values to
	 * :: <code>measurementCallbacks</code> Callbacks to receive measurementdata
	 *
	 */
	protected WifiFingerPrinter(
			Context context,
			IWifiHandler handler,
			LinkedList<IWifiFMeasurementCallback> measurementCallbacks){
		this(context,handler);
		this.measurementCallbacks= new LinkedList<IWifiFMeasurementCallback>();
		this.measurementCallbacks.addAll(measurementCallbacks);
	}

	/**
	 * Protected Constructor
	 *
	 * :: <code>context</code> Context of Device
	 * :: <code>handler</code> Handler to distribute values to
	 *
	 */
	protected WifiFingerPrinter(Context context, IWifiHandler handler){
		dbAdapter=new CacheDBAdapter(context);
		scanResults = new HashMap<>();
		fingerPrints = new HashMap<String, WifiStationPrint>();
		handlers = new LinkedList<>();
		handlers.add(handler);
	}

	/**
	 * Two passes. The first averages lastDistanceDifference over prints below 10. The second
	 * averages only prints within that value plus 5%, with delta distance of at most 50 and at
	 * least 5 samples. If nothing qualifies, the 0.0/0 division gives NaN, and that value goes to
	 * the handlers.
	 */
	private void updateAverageDistance() {
		double avg = 0.0;
		int counter = 0;
		double avg2 = 0.0;
		int counter2 = 0;

		for(Map.Entry<String, WifiStationPrint> fp : fingerPrints.entrySet()){
			WifiStationPrint currentFingerPrint = fp.getValue();
			if(currentFingerPrint.lastDistanceDifference() < 10){
				avg2 += currentFingerPrint.lastDistanceDifference();
				counter2++;
			}
		}

		avg2 = avg2 / counter2;

		for(Map.Entry<String, WifiStationPrint> fp : fingerPrints.entrySet()){
			WifiStationPrint currentFingerPrint = fp.getValue();
			// Every print is offered to the DB, including the ones the checks below skip.
			storeHotspotInDb(currentFingerPrint);
			if(currentFingerPrint.getDeltaDistance() > 50){
				continue;
			}
			// With avg2 = 4.0 the cutoff is 4.2.
			if(currentFingerPrint.lastDistanceDifference() > addPercentMargin(5,avg2)){
				continue;
			}
			if(currentFingerPrint.getSampleSize() < 5)
				continue;

			counter++;
			avg += currentFingerPrint.lastDistanceDifference();
		}
		this.averageDistance = Utils.abs(avg / counter);
		notifyHandlers(averageDistance);
	}

	private void reportAverageDistance(){
		notifyHandlers(averageDistance);
	}

	/**
	 * Notify registered WifiHandlers
	 * :: <code>updatedValues</code> new values for wifihandlers
	 */
	private void notifyHandlers(double updatedValues){
		for (IWifiHandler handle : handlers){
			handle.receiveResults(updatedValues);
		}
	}

	/**
	 * Safe Hotspot in DB
	 * :: <code>foundHotspot</code> Result of scan
	 */
	private void storeHotspotInDb(WifiStationPrint foundHotspot){
		WifiMeasuredPosition position = foundHotspot.getWifiMeasuredPosition();
		// Stored only once a center exists and its confidence is above 2.
		if(position != null && position.realCenter != null && position.realConfidence > 2)	{
			this.dbAdapter.addHotspot(foundHotspot.getBssid(), position.realCenter, position.realConfidence);
		}
	}


	// adds the given percentage of base to base
	private double addPercentMargin(double percent, double base){
		// For example, addPercentMargin(5, 4.0) = 4.2.
		return base + (base/100.0) * percent;
	}

	/**
	 * Add new Sample-SCAN-Result
	 * :: <code>entry</code> ScanResult from wifiscan
	 */
	protected void add(ScanResult entry){
		// Keeps one entry per BSSID. The break right after remove stops iterating a map that was
		// just modified.
		for (Map.Entry<ScanResult, Long> result : scanResults.entrySet()){
			ScanResult res = result.getKey();
			if(res.BSSID.equals(entry.BSSID)){
				scanResults.remove(res);
				break;
			}
		}
		// The timestamp is the arrival time, which is what the 2000 ms cutoff in
		// updateWifiDataStore measures.
		scanResults.put(entry, System.currentTimeMillis());
	}

	/**
	 * Add multiple Sample-SCAN-Results
	 * :: <code>entries</code> List of ScanResults
	 */
	protected void addAll(List<ScanResult> entries){
		// Leaving measurement mode discards the fingerprints collected at the measurement point.
		if(measurementPoint != null){
			this.measurementPoint = null;
			fingerPrints.clear();
		}
		for(ScanResult entry : entries){
			add(entry);
		}
		updateWifiDataStore();
	}

	/**
	 * Add multiple Measurement-SCAN-Results
	 * :: <code>entries</code> List of ScanResults
	 * :: <code>measurementPoint</code> LatLong of measurementpoint
	 *
	 */
	protected void addAll(List<ScanResult> entries, LatLong measurementPoint){
		// Only the switch from normal mode clears fingerprints. Consecutive measurement calls keep
		// them and just move the point.
		if(this.measurementPoint == null){
			fingerPrints.clear();
		}
		this.measurementPoint = measurementPoint;
		for(ScanResult entry : entries){
			add(entry);
		}
		updateWifiDataStore();
	}

	/**
	 * Get current fingerprint
	 * :: @return current wifi-fingerPrints
	 */
	public HashMap<String, WifiStationPrint> getFingerPrints(){
		// Returns the live map, so callers see later updates.
		return fingerPrints;
	}

	/**
	 * check of measurement point
	 * :: @return true if measurement-mode is active
	 */
	public boolean isMeasurementPoint(){
		return measurementPoint!=null;
	}

	/**
	 * Register new Wifihandlers
	 * :: <code>handler</code> New wifihandler
	 */
	protected void registerWifiHandler(IWifiHandler handler){
		if (handlers != null) {
			handlers.add(handler);
		}
	}

	/**
	 * Unregister wifi handler
	 * :: <code>handler</code> WifiHandler to remove
	 */
	protected void unregisterWifiHandler(IWifiHandler handler){
		if(handlers != null){
			handlers.remove(handler);
		}
	}

	/**
	 * Handle wifi-wifiscan result and schedule update
	 */
	@SuppressLint("NewApi")
	protected void updateWifiDataStore() {
		int level, freq, signalLevel;
		Iterator<Map.Entry<ScanResult, Long>> it = scanResults.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ScanResult, Long> entry = it.next();
			// Outside measurement mode, results older than 2000 ms are dropped. In measurement
			// mode every result is kept.
			if (entry.getValue() < System.currentTimeMillis() - sampleTimeoutMillis && !isMeasurementPoint()) {
				it.remove();
				continue;
			}
			final ScanResult result = entry.getKey();
			try {
				// Maps RSSI onto levels 0..499. A result that throws here is skipped.
				signalLevel = WifiManager
						.calculateSignalLevel(result.level, maxWifiCount);
				level = result.level;
				freq = result.frequency;
			} catch (Exception e) {
				continue;
			}
			if (fingerPrints.containsKey(result.BSSID)) {

				for (Map.Entry<String, WifiStationPrint> fP : fingerPrints.entrySet()) {
					if (fP.getKey().equals(result.BSSID)) {
						WifiStationPrint fPrint = fP.getValue();
						if (isMeasurementPoint()) {
							fPrint.update(Double.valueOf(signalLevel), freq, level, measurementPoint);
						} else {
							// A print idle for more than 1500 ms restarts from this sample instead
							// of being updated.
							if (fPrint.getTimestamp() < System.currentTimeMillis() - measurementTimeoutMillis) {
								fPrint.reset((double) signalLevel, freq, level);
							} else {
								fPrint.update(Double.valueOf(signalLevel), freq, level);
							}
						}
						break;
					}
				}
				continue;
			}
			if (isMeasurementPoint()) {
				// Measurement prints carry the point and the callbacks. The callbacks are null
				// when the two-argument constructor was used.
				fingerPrints.put(result.BSSID,
						new WifiStationPrint(
								result.BSSID, signalLevel, freq, level, measurementPoint, measurementCallbacks
						)
				);
			} else {
				fingerPrints.put(result.BSSID, new WifiStationPrint(result.BSSID, signalLevel, freq, level));
			}
		}
		Iterator<Map.Entry<String, WifiStationPrint>> fingerPrintIt = fingerPrints.entrySet().iterator();
		while (fingerPrintIt.hasNext()) {
			Map.Entry<String, WifiStationPrint> fingerPrint = fingerPrintIt.next();
			// Stale prints are pruned only outside measurement mode.
			if (fingerPrint.getValue().getTimestamp() < System.currentTimeMillis()
					- measurementTimeoutMillis && !isMeasurementPoint()) {
				fingerPrintIt.remove();
			}
		}

		// Measurement mode repeats the last average without recomputing it or storing hotspots.
		if (isMeasurementPoint()) {
			reportAverageDistance();
		} else {
			updateAverageDistance();
		}
	}
}
