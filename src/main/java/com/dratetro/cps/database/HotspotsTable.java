/*
 * Declares the hotspots table schema, keyed by bssid, with the columns that Hotspot reads and
 * CacheDBAdapter writes.
 */
package com.dratetro.cps.database;

import com.dratetro.app.android.dratetro.base.persistence.database.Table;

import java.util.LinkedHashMap;

public class HotspotsTable extends Table
{

	public static final String COL_BSSID = "bssid";
	public static final String COL_LAT = "lat";
	public static final String COL_LON = "lon";
	public static final String COL_CONFIDENCE = "confidence";
	public static final String COL_DEVICE = "device";

	@Override
	protected LinkedHashMap<String, String> columns()
	{
		// Appends after the inherited columns; as in the beacons table, lat and lon are stored as
		// TEXT.
		LinkedHashMap<String, String> tableColumn = super.columns();
		tableColumn.put(COL_BSSID, "TEXT");
		tableColumn.put(COL_LAT, "TEXT");
		tableColumn.put(COL_LON, "TEXT");
		tableColumn.put(COL_CONFIDENCE, "REAL");
		tableColumn.put(COL_DEVICE, "TEXT");

		return tableColumn;
	}

	@Override
	public String tableName()
	{
		return "hotspots";
	}
}
