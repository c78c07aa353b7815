/*
 * Looks up, for each beacon given, the building it belongs to in the cache database, and returns
 * one Result per beacon in input order. When cache_guide_beacons or building_list is missing, it
 * falls back to building_has_ap. That fallback matches only major and minor and fills just the
 * building id. Otherwise it matches uuid, major and minor and also reads the name, tag id and
 * image URI.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.core.AsyncTask;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.altbeacon.beacon.Beacon;

/**
 * Task to query guide id from beacon.
 */
public final class BeaconBuildingIdDbQueryTask extends AsyncTask<Beacon, List<BeaconBuildingIdDbQueryTask.Result>> {
	private static final String QUERY = "SELECT building_id, tag_id, name, image_uri FROM cache_guide_beacons AS gbs "
			+ "JOIN building_list AS b ON (gbs.building_id = b._id) WHERE uuid = @uuid AND major = @major AND minor = @minor ;";

	/**
	 * A copy of the scanned beacon plus its lookup fields, which stay null when no row matched.
	 */
	public static class Result extends Beacon {
		private final Long guideId;
		private final String name;
		private final String tagId;
		private final String imageUri;

		Result(final Beacon beacon, final Long guideId, final String name,
			   final String tagId, final String imageUri) {
			super(beacon);

			this.guideId = guideId;
			this.name = name;
			this.tagId = tagId;
			this.imageUri = imageUri;
		}

		public Long getGuideID() {
			return guideId;
		}

		public String getImageUri() {
			return imageUri;
		}

		public String getName() {
			return name;
		}

		public String getTagID() {
			return tagId;
		}
	}

	private final SQLiteDatabase database;

	public BeaconBuildingIdDbQueryTask(final SQLiteDatabase database,
									   final AsyncTask.Callback<List<Result>> callback) {
		super(callback);
		this.database = database;
	}

	@Override
	protected List<Result> doInBackground(Beacon... params) {
		// A beacon with no match still gets a Result, so the list has one entry per input beacon.
		final List<Result> results = new ArrayList<>(params.length);

		for (Beacon beacon : params) {
			String name = null;
			String tagId = null;
			String imageUri = null;
			Long guideId = null;
			Cursor cursor;

			// Table existence is checked again for each beacon before choosing which query to run.
			if (!CacheUtils.doesTableExists(database, "cache_guide_beacons") ||
					!CacheUtils.doesTableExists(database, "building_list")) {
				if (CacheUtils.doesTableExists(database, "building_has_ap")) {
					final String[] columns = new String[]{"building_id"};
					final String clause = "major = @major AND minor = @minor;";
					final String[] args = new String[]{beacon.getId2().toString(), beacon.getId3().toString()};
					// Rows are grouped by id, and only the first row's building_id is used.
					cursor = database.query("building_has_ap", columns, clause, args, "id", null, null);

					if (cursor.moveToFirst()) {
						guideId = cursor.getLong(0);
					}

					cursor.close();
				}
			} else {
				final String[] queryArgs = new String[]{
						beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString()
				};

				cursor = database.rawQuery(QUERY, queryArgs);

				// Only the first matching row is read; any further matches are ignored.
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex("name"));
					tagId = cursor.getString(cursor.getColumnIndex("tag_id"));
					imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
					guideId = cursor.getLong(cursor.getColumnIndex("building_id"));
				}

				cursor.close();
			}

			results.add(new Result(beacon, guideId, name, tagId, imageUri));
		}

		return results;
	}
}
