/*
 * Caches beacon and hotspot positions in a SQLCipher database. Writers delete any row with the
 * same key and then insert a new one, so re-adding a key replaces its row. Readers fill a
 * BeaconDBObject or Hotspot from the first row of a cursor from the inherited read. Every add and
 * get method reopens the database, directly or through the method it calls, when it is null or
 * closed.
 */
package com.dratetro.cps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.app.android.dratetro.base.persistence.database.DBAdapter;
import com.dratetro.app.android.dratetro.base.persistence.database.Table;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.cps.helper.LatLong;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

public class CacheDBAdapter extends DBAdapter<DAO<?>>
{

	private static final Integer version = 1;
	final HotspotsTable hotspotsTable = new HotspotsTable();
	final BeaconsTable beaconsTable = new BeaconsTable();
	
	public CacheDBAdapter(Context context)
	{
		super(context);
		this.tables.addAll(Arrays.asList(new Table[]
		{ beaconsTable }));
	}
   
   /**
    *  Read beacon if exists from table.
    */
   private Cursor readBeacon(Table table, String uuid, int major, int minor)
   {
	   // Matches all three key columns at once; major and minor are compared as text, so an int 7
	   // matches only a stored "7", not "07".
	   return read(table, null, new String[]
			   {BeaconsTable.COL_UUID, BeaconsTable.COL_MAJOR, BeaconsTable.COL_MINOR}, new String[]
					   {uuid, String.valueOf(major), String.valueOf(minor)});
   }
   
   /**
    *  Read hotspot if exists from table.
    */
   private Cursor readHotspotByBssid(Table table, String bssid)
   {
       return read(table, null, HotspotsTable.COL_BSSID, bssid);
   }
	
	private synchronized void deleteBeacon(String uuid, String major, String minor)
	{
		// Uses bound ? arguments, so key values are not spliced into the SQL.
		database.delete(beaconsTable.tableName(), BeaconsTable.COL_UUID+" = ? AND "+BeaconsTable.COL_MAJOR+" = ? AND "+BeaconsTable.COL_MINOR+" =?", new String[]{uuid, major, minor});
	}
	
	private synchronized void deleteHotspot(String md5)
	{
		database.delete(hotspotsTable.tableName(), HotspotsTable.COL_BSSID+" = ?", new String[]{md5});
	}

	public synchronized void addBeacon(BeaconDBObject beaconDB)
	{
		addBeacon(beaconDB.getUUID(), beaconDB.getMajor(), beaconDB.getMinor(), beaconDB.getLatLong(), beaconDB.getConfidence(), beaconDB.getDevice());
	}

	/**
	 * Not synchronized itself: each element takes the lock separately inside addBeacon, so other
	 * threads can write between elements; a null element throws.
	 */
	public void addBeacons(BeaconDBObject[] beaconDB)
	{
		for (BeaconDBObject dbObject : beaconDB)
		{
			addBeacon(dbObject);
		}
	}

    public void addHotSpot(Hotspot[] hotspotDB)
    {
        for(Hotspot hotspot: hotspotDB)
            addHotSpot(hotspot);
    }

    public void addHotSpot(Hotspot hotspot)
    {
        addHotspot(hotspot.getBssid(), hotspot.getLatLong(), hotspot.getConfidence());
    }
	
    /**
     * Replaces any row with the same bssid by deleting before inserting; any exception inside the
     * try is caught and not rethrown.
     */
    public synchronized void addHotspot(final String md5, final LatLong latLong, final double confidence)
	{
		if (database==null || !database.isOpen())
			open();
		
		ContentValues initialValues = new ContentValues();
		try
		{
			deleteHotspot(md5);
			initialValues.put(HotspotsTable.COL_BSSID, md5);
            initialValues.put(HotspotsTable.COL_LAT, latLong.latitude);
            initialValues.put(HotspotsTable.COL_LON, latLong.longitude);
            initialValues.put(HotspotsTable.COL_CONFIDENCE, confidence);
			// CONFLICT_IGNORE makes a constraint conflict skip the insert quietly instead of
			// throwing.
			database.insertWithOnConflict(Tables.Hotspot.INSTANCE.getTableName(), null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e)
		{
			new StringBuilder().append("Failed to create new Hotspot entry").append(e);
		}
	}

	/**
	 * Returns null only when read gives a null cursor; otherwise the first row is used, and the
	 * cursor is closed after the object is filled.
	 */
	public synchronized BeaconDBObject getBeacon(String uuid, int major, int minor)
	{
		if (database==null || !database.isOpen())
			open();
		
		if (database==null || !database.isOpen())
			open();
		
		Cursor c = readBeacon(beaconsTable, uuid, major, minor);
		BeaconDBObject beacon = null;
		if(c!=null)
		{
			c.moveToFirst();
			beacon = new BeaconDBObject(c);
			c.close();
		}
		return beacon;
	}

    /**
     * Opens only when the field is null; a closed, non-null database is returned as is.
     */
    public SQLiteDatabase getDatabase()
    {
       if(database == null)
           open();
       return database;
    }

	public synchronized Hotspot getHotspot(String md5)
	{
		if (database==null || !database.isOpen())
			open();
		
		Cursor c = readHotspotByBssid(hotspotsTable, md5);
		Hotspot hotspot = null;
		if(c!=null)
		{
			c.moveToFirst();
			hotspot = new Hotspot(c);
			c.close();
		}
		return hotspot;
	}

	/**
	 * Deleting the old row for this key before inserting means re-adding a beacon replaces its
	 * previous row; the lat and lon doubles land in TEXT columns. Exceptions are caught and not
	 * rethrown.
	 */
	public synchronized void addBeacon(String uuid, String major, String minor, LatLong latLong, double confidence, String ownDevice)
	{
		if (database==null || !database.isOpen())
			open();
		
		ContentValues initialValues = new ContentValues();
		try
		{
			//if a similar entry exists then delete
			deleteBeacon(uuid, major, minor);
			//store a new entry
			initialValues.put(beaconsTable.COL_UUID, uuid);
			initialValues.put(beaconsTable.COL_MINOR, minor);
			initialValues.put(beaconsTable.COL_MAJOR, major);
			initialValues.put(beaconsTable.COL_LAT, latLong.latitude);
			initialValues.put(beaconsTable.COL_LON, latLong.longitude);
			initialValues.put(beaconsTable.COL_CONFIDENCE, confidence);
			initialValues.put(beaconsTable.COL_DEVICE, ownDevice);
			database.insertWithOnConflict(this.beaconsTable.tableName(), null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e)
		{
			new StringBuilder().append("Failed to create new BeaconDataWrapper entry").append(e);
		}
	}

}
