package com.dratetro.cps.database;

import android.content.Context;

import com.dratetro.cps.helper.LatLong;

public class BeaconDBHelper
{
	private Context context = null;
	private CacheDBAdapter cacheAdapter = null;
	
	/**
	 * Opens the cache database right away, so every instance should be paired with one teardown
	 * call.
	 */
	public BeaconDBHelper(Context context)
	{
		this.context = context;
		
		cacheAdapter = new CacheDBAdapter(this.context);
		cacheAdapter.open();
	}
	
	/**
	 * Method for retrieving a position coordinates from the Database from a given
	 * set of beacon UUID, major and minor.
	 * 
	 * @param UUID - the UUID of the beacon
	 * @param major - the major value of the beacon
	 * @param minor - the minor value of the beacon
	 * @return A LatLong coordinate retrieved from the Database.
	 * 			If no position could be found in the DB null is returned.
	 */
	public LatLong getBeaconPositionFromDB(String UUID, int major, int minor)
	{
		
		LatLong latLong = null;
		
		//get the DB values
		BeaconDBObject beacon = cacheAdapter.getBeacon(UUID, major, minor);
		
		if(beacon!=null)
		{
			latLong = beacon.getLatLong();
		}
		else
		{
			new StringBuilder().append("Could not get DB Values for BeaconDataWrapper ").append(UUID).append(" Major: ").append(major).append(" Minor: ").append(minor);
		}
		return latLong;
	}
	
	/**
	 * Closes and drops the adapter. After this, getBeaconPositionFromDB dereferences null, so the
	 * helper must not be used again.
	 */
	public void teardown()
	{
		//close the adapter
		cacheAdapter.close();
		cacheAdapter = null;
	}	
}
