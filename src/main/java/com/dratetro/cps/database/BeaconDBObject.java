/*
 * Holds one cached beacon row: the uuid/major/minor key, a position, a confidence value and a
 * device string. Objects are built either from values, for CacheDBAdapter.addBeacon to write, or
 * from a Cursor positioned on a beacons row, through the constructor or the DAO inflate hook. Both
 * cursor paths read the same columns from the shared BeaconsTable instance.
 */
package com.dratetro.cps.database;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

public class BeaconDBObject extends DAO<BeaconDBObject>
{
	private String uuid;
	private String major;
	private String minor;
	private LatLong latLong;
	private double confidence;
	private String device;
	/**
	 * Single shared schema instance; only its column-name constants are read here.
	 */
	private static final BeaconsTable TABLE = new BeaconsTable();
	
	public BeaconDBObject(String uuid, String major, String minor, LatLong latLong, double confidence, String device)
	{
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.latLong = latLong;
		this.confidence = confidence;
		this.device = device;
	}

	/**
	 * Overwrites this object's fields from the cursor's current row and returns this. The lat and
	 * lon columns are declared TEXT, so they come back as strings and are parsed; a null or
	 * non-numeric value throws.
	 */
	@Override
	protected BeaconDBObject inflate(Cursor cursor)
	{
		this.uuid = cursor.getString(cursor.getColumnIndexOrThrow(TABLE.COL_UUID));
		this.major = cursor.getString(cursor.getColumnIndexOrThrow(TABLE.COL_MAJOR));
		this.minor = cursor.getString(cursor.getColumnIndexOrThrow(TABLE.COL_MINOR));
		int lat = cursor.getColumnIndexOrThrow(TABLE.COL_LAT);
		int lon = cursor.getColumnIndexOrThrow(TABLE.COL_LON);
		this.latLong = new LatLong(Double.parseDouble(cursor.getString(lat)), Double.parseDouble(cursor.getString(lon)));
		this.confidence = cursor.getDouble(cursor.getColumnIndexOrThrow(TABLE.COL_CONFIDENCE));
		this.device = cursor.getString(cursor.getColumnIndexOrThrow(TABLE.COL_DEVICE));
		return this;
	}

	public static BeaconsTable getTable()
	{
		return TABLE;
	}
	
	public double getConfidence() {
		return confidence;
	}

	public String getDevice() {
		return device;
	}

	public LatLong getLatLong() {
		return latLong;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public String getUUID() {
		return uuid;
	}
	
	/**
	 * The cursor must already be on a row; a missing column makes getColumnIndexOrThrow throw.
	 */
	public BeaconDBObject(Cursor cursor)
	{
		BeaconDBObject.populate(cursor, this);
	}
	
    /**
     * Repeats the column reads of inflate, so a schema change must be made in both places.
     */
    private static BeaconDBObject populate(Cursor cursor, BeaconDBObject beaconDB)
    {
          beaconDB.uuid = cursor.getString(cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_UUID));
          beaconDB.major = cursor.getString(cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_MAJOR));
          beaconDB.minor = cursor.getString(cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_MINOR));
          int lat = cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_LAT);
          int lon = cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_LON);
          beaconDB.latLong = new LatLong(Double.parseDouble(cursor.getString(lat)), Double.parseDouble(cursor.getString(lon)));
          beaconDB.confidence = cursor.getDouble(cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_CONFIDENCE));
          beaconDB.device = cursor.getString(cursor.getColumnIndexOrThrow(BeaconDBObject.getTable().COL_DEVICE));
        return beaconDB;
    }

}
