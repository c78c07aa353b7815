/*
 * Declares the beacons table schema: its name and the column names and SQLite types that
 * BeaconDBObject and CacheDBAdapter read and write.
 */
package com.dratetro.cps.database;

import com.dratetro.app.android.dratetro.base.persistence.database.Table;

import java.util.LinkedHashMap;

/**
 * Class which implements the DB Table for beacon wrappers
 */
public class BeaconsTable extends Table
{
	
	public static final String COL_UUID = "uuid";
	public static final String COL_MAJOR = "major";
	public static final String COL_MINOR = "minor";
	public static final String COL_LAT = "lat";
	public static final String COL_LON = "lon";
	public static final String COL_CONFIDENCE = "confidence";
	public static final String COL_DEVICE = "device";
	
	@Override
	protected LinkedHashMap<String, String> columns()
	{
		// Adds to the parent's LinkedHashMap, so these columns follow the inherited ones in
		// insertion order; lat and lon are TEXT, and readers parse them back with
		// Double.parseDouble.
		LinkedHashMap<String, String> tableColumn = super.columns();
		tableColumn.put(COL_UUID, "TEXT");
		tableColumn.put(COL_MAJOR, "TEXT");
		tableColumn.put(COL_MINOR, "TEXT");
		tableColumn.put(COL_LAT, "TEXT");
		tableColumn.put(COL_LON, "TEXT");
		tableColumn.put(COL_CONFIDENCE, "REAL");
		tableColumn.put(COL_DEVICE, "TEXT");
		
		return tableColumn;
	}

	@Override
	public String tableName()
	{
		return "beacons";
	}

}
