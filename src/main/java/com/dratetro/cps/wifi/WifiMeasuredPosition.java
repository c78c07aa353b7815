/*
 * Estimates where one access point, identified by BSSID, sits from the positions a device measured
 * it at and the distance estimated at each. From the third measurement on, the newest distance
 * circle is intersected with each earlier one. The intersection points become candidate centres,
 * and nearby points vote for the same candidate. When the leading candidate has at least three
 * votes it becomes realCenter, and every registered measurement callback receives it as a Hotspot.
 */
package com.dratetro.cps.wifi;

import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiFMeasurementCallback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiMeasuredPosition{
	public LatLong realCenter = null;
	/**
	 * Stays at Integer.MIN_VALUE until a candidate is accepted as realCenter.
	 */
	public int realConfidence = java.lang.Integer.MIN_VALUE;
	/**
	 * Maps each candidate centre to its vote count; setValue on this map's iterator entries writes
	 * through to the map, which addCandidateCenter relies on.
	 */
	private ConcurrentHashMap<LatLong, java.lang.Integer> candidateCenters = new ConcurrentHashMap<LatLong, java.lang.Integer>();
	private LinkedList<IWifiFMeasurementCallback> callbacks = null;




	private String bssid = null;

	private LinkedList<LatLong> measurementPoints;
	private LinkedList<Double> estimatedDistances;

	public WifiMeasuredPosition(
		String bssid, 
		LatLong myPosition, 
		double distance,
		LinkedList<IWifiFMeasurementCallback> measurementCallbacks
	) {
		this.callbacks = measurementCallbacks;
		
		this.bssid = bssid;
		this.measurementPoints = new LinkedList<LatLong>();
		this.estimatedDistances = new LinkedList<Double>();

		this.estimatedDistances.add(distance);
		this.measurementPoints.add(myPosition);
	}


	/**
	 * A midpoint within 1.5 of an existing candidate raises that candidate's count. Otherwise it
	 * is added as a new candidate once the scan is done.
	 */
	private void addCandidateCenter(LatLong midp){
		if(candidateCenters.isEmpty())
		{
			candidateCenters.put(midp, 1);
		}
		else
		{
			Iterator<java.util.Map.Entry<LatLong, java.lang.Integer>> iter = candidateCenters.entrySet().iterator();
			boolean matched = false;
			while(iter.hasNext())
			{
				Map.Entry<LatLong, Integer> c = iter.next();
				if(LatLongUtils.hittestCircleWithPoint(c.getKey(),1.5,midp))
				{
					// Every candidate within range gains a vote, so one midpoint can raise several
					// candidates at once.
					c.setValue(c.getValue() + 1);
					matched = true;
				}
			}	
			if(!matched)
			{
				candidateCenters.put(midp, 1);
			}
		}
		// Runs again after every midpoint, so the callbacks can fire several times for the same
		// accepted centre.
		selectRealCenter();
	}
	
	/**
	 * Needs at least three circles. The newest circle is intersected with each earlier one, and
	 * a pair without an intersection is skipped.
	 */
	private void computeIntersections()	{
		if(measurementPoints.size() < 3) 
			return;
		
		// With four measurements, the newest circle is paired with those at indices 0, 1 and 2.
		for(int i = 0; i < measurementPoints.size()-1; i++)	{
			LatLong l1 = measurementPoints.getLast();
			double r1 = estimatedDistances.getLast();
			LatLong l2 = measurementPoints.get(i);
			double r2 = estimatedDistances.get(i);
			
			LatLong[] res = LatLongUtils.scxsc(l2,r2,l1,r1);
			if(res == null)	{
				continue;
			}
			
			for(int j=0; j < res.length;j++)	{
				this.addCandidateCenter(res[j]);
			}
			
		}
	}
	
	private void selectRealCenter() {
		if(candidateCenters.size() == 0)
			return;
		
		List<Map.Entry<LatLong, Integer>> sorted = Utils.sortByValue(candidateCenters);
		// Takes the last entry of the sorted list as the leading candidate; it is accepted only
		// with three or more votes.
		Map.Entry<LatLong, Integer> test = sorted.get(candidateCenters.size() - 1);
		
		if(test.getValue() >= 3)	{
			this.realCenter = test.getKey();
			this.realConfidence = test.getValue();
			for(Iterator<IWifiFMeasurementCallback> iter = callbacks.iterator(); iter.hasNext();) {
				iter.next().onNewMeasurement(new Hotspot(bssid, realCenter, realConfidence));
			}
		}

	}


	public void addMeasurement(LatLong myPosition, double distance)	{
		if(!this.isMeasurementPoint())
			return;
		
		// A position already recorded is ignored, so repeated readings at one spot add no circle.
		if(this.measurementPoints.contains(myPosition))
			return;
		
		this.measurementPoints.add(myPosition);
		this.estimatedDistances.add(distance);
		
		this.computeIntersections();
	}

	/**
	 * Returns the internal list itself, so changes made by a caller affect later intersections.
	 */
	public List<Double> getEstimatedDistance() {
		return this.estimatedDistances;
	}
	public boolean isMeasurementPoint(){
		return this.measurementPoints != null;
	}
	public void reset(double estDist)	{
		if(!this.isMeasurementPoint())
			return;
	}	
}
