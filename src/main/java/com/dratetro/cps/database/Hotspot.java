/*
 * Holds one cached hotspot row keyed by bssid, with a position, confidence and device string,
 * built either from values for writing or from a cursor row for reading.
 */
package com.dratetro.cps.database;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

public class Hotspot extends DAO<Hotspot>
{
	private String bssid;
	private LatLong latLong;
	private double confidence;
	private String device;
	
	private static final HotspotsTable TABLE = new HotspotsTable();
	
	/**
	 * Leaves device null; only rows read from a cursor carry one.
	 */
	public Hotspot(String bssid, LatLong latLong, double confidence)
	{
		this.bssid = bssid;
		this.latLong = latLong;
		this.confidence = confidence;
	}

	public Hotspot(Cursor c)
	{
		Hotspot.populate(c, this);
	}

	/**
	 * Shared by the cursor constructor and inflate, so both read the same columns; lat and lon are
	 * parsed from their TEXT form, e.g. "48.1" becomes 48.1.
	 */
	private static Hotspot populate(Cursor c, Hotspot hotspot)
	{
		hotspot.bssid = c.getString(c.getColumnIndexOrThrow(TABLE.COL_BSSID));
		hotspot.device = c.getString(c.getColumnIndexOrThrow(TABLE.COL_DEVICE));
		hotspot.confidence = c.getDouble(c.getColumnIndexOrThrow(TABLE.COL_CONFIDENCE));
		hotspot.latLong = new LatLong(Double.parseDouble(c.getString(c.getColumnIndexOrThrow(TABLE.COL_LAT))), Double.parseDouble(c.getString(c.getColumnIndexOrThrow(TABLE.COL_LON))));
		
		return hotspot;
	}

	public static HotspotsTable getTable()
	{
		return TABLE;
	}

	public String getBssid()
	{
		return bssid;
	}

	public double getConfidence()
	{
		return confidence;
	}

	public String getDevice()
	{
		return device;
	}

	public LatLong getLatLong()
	{
		return latLong;
	}

	@Override
	protected Hotspot inflate(Cursor cursor)
	{
		return Hotspot.populate(cursor, this);
	}

}
