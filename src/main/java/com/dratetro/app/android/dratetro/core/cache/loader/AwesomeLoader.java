/*
 * Builds one SQL statement that merges six row kinds for a building's list and runs it on a
 * background thread. The six kinds are the newest pin, the newest stored tag, the regions,
 * multi-destination routes, categories and quick-search destinations. Each branch returns the same
 * columns with its RowType ordinal in entry_type, and buildCombinedQuery joins them with a rank
 * per branch. The region filter is written into the SQL text, so setTagRegionId rebuilds the whole
 * query. loadInBackground binds the position, the building of the current tag and the tag id, and
 * wraps the cursor or the SQLiteException in a LoaderResult.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * A loader that combines pins, stored tags, regions, multi-destination routes,
 * categories and destinations into one cursor.
 */
public class AwesomeLoader extends DratetroLoader {

	public static final String COLUMN_KEY = "_key";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_FASTSCROLL_ID = "fsid";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DISPLAY_NAME = "displayname";
	public static final String COLUMN_FLOOR = "floor";
	public static final String COLUMN_DATE_TMP = "dateTemp";
	public static final String COLUMN_MODIFIED = "modified_result";
	public static final String COLUMN_ICON_TEXT = "_icon_txt";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LON = "lon";

	public static final String COLUMN_ENTRY_TYPE = "entry_type";
	public static final String COLUMN_CHILD_COUNT = "child_count";

	/**
	 * Every branch must list the same eighteen columns in the same order, because UNION pairs
	 * columns by position, not by name. Here ORDER BY with LIMIT 1 keeps only the building's most
	 * recently modified stored tag.
	 */
	private static final String storedTagQuery = "SELECT detail._id AS _id, displayname AS displayname, '\u2606' AS _icon_txt, 0 AS _key, floor AS floor, modified AS dateTemp, strftime('%Y-%m-%dT%H:%M:%S', modified) AS modified_result, 0 AS __sorting_key, 0 AS __grouping_key, '\u2665' AS fsid, detail.lat AS lat, detail.lon AS lon, distance(detail.lat, detail.lon, @distLat, @distLon) AS distance, 0 AS child_count, "
			+ RowType.STORED_TAG.ordinal()
			+ " AS entry_type "
			+ ", NULL AS path, NULL AS updated, NULL AS type"
			+ " FROM cache_stored_tags AS stored JOIN tagdetails AS detail ON (stored.tag_id = detail._id)"
			+ " WHERE detail.building_id = @bid"
			+ " ORDER BY modified_result DESC LIMIT 1";

	private static final String pintagQuery = "SELECT pin_id AS _id, @name AS displayname, '!' AS _icon_txt, 0 AS _key, floor AS floor, date AS dateTemp, strftime('%Y-%m-%dT%H:%M:%S', date) AS modified_result, -1 AS __sorting_key, -1 AS __grouping_key, '!' AS fsid, lat AS lat, lon AS lon, distance(lat, lon, @distLat, @distLon) AS distance, 0 AS child_count, "
			+ RowType.PINTAG.ordinal()
			+ " AS entry_type, NULL AS path, NULL AS updated, NULL AS type FROM cache_stored_pins WHERE buildingID = @bid ORDER BY date DESC LIMIT 1";

	/**
	 * Filled in by buildCombinedQuery; they must be declared above query, or their empty
	 * initializers would run after it and overwrite the built strings.
	 */
	private String categoryQuery = "";
	private String destinationQuery = "";
	private String virtualRegionsQuery = "";
	private String multiDestinationQuery = "";

	/**
	 * Zero means no region filter; any other value is inlined into the category and destination
	 * branches.
	 */
	private int tagRegionId = 0;

	/**
	 * A field initializer runs after the superclass constructor, so getContext already works here,
	 * and before the constructor body.
	 */
	private String query = buildCombinedQuery();

	private final String tagId;

	/**
	 * The destination branch LEFT JOINs cache_tag_icon, so the table is created before any load.
	 * UNIQUE (_id) ON CONFLICT REPLACE makes a new icon row for a tag replace the old one.
	 */
	public AwesomeLoader(Context context, CacheDatabaseHelper dbHelper, Bundle parameters) {
		super(context, dbHelper, parameters);
		// Throws IllegalArgumentException when the key is absent; a key mapped to null still
		// passes, and loadInBackground then skips the query.
		Preconditions.checkArgument(parameters.containsKey("dratetro.tag.id"));
		tagId = parameters.getString("dratetro.tag.id");

		// create tag icon cache table if it does not exist
		dbHelper.getWritableDatabase().execSQL(
				"CREATE TABLE IF NOT EXISTS cache_tag_icon ("
						+ "_id TEXT REFERENCES tag(id) ON UPDATE CASCADE, type TEXT NOT NULL, updated INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, path TEXT NOT NULL, "
						+ "UNIQUE (_id) ON CONFLICT REPLACE" + ");");
	}

	/**
	 * Every region row has __grouping_key 0, so the outer GROUP BY folds them into a single entry
	 * labelled with the buildings breadcrumb string.
	 */
	private String buildVirtualRegionsQuery() {
		return "SELECT r.id AS _id, '"
				+ getContext().getString(R.string.breadcrumb_buildings)
				+ "' AS displayname, '\u2302' AS _icon_txt, "
				+ "0 AS _key, 0 AS floor, 0 AS dateTemp, 0 AS modified_result, 0 AS __sorting_key, 0 AS __grouping_key, '+' AS fsid, 0 AS lat, 0 AS lon, 0 AS distance, 0 AS child_count, "
				+ RowType.VIRTUAL_REGIONS.ordinal()
				+ " AS entry_type, "
				+ "NULL AS path, NULL AS updated, NULL AS type"
				+ " FROM building_has_region as bhr "
				+ "INNER JOIN region AS r ON (r.id = bhr.region_id) "
				+ "WHERE bhr.building_id = @bid "
				+ "GROUP BY r.id";
	}

	/**
	 * child_count counts keyword links from the building's tags whose keyword equals the category
	 * handle, limited to the selected region when one is set. Categories with a count of zero, the
	 * '#poi' handle or visible not 1 are dropped.
	 */
	private String buildCategoryQuery() {
		return "SELECT DISTINCT cat.category_id AS _id, cat.category_name AS displayname,"
				+ " UPPER(SUBSTR(cat.category_name, 1, 1)) AS _icon_txt,"
				+ " cat.category_handle AS _key, 0 AS floor,"
				+ " 0 AS dateTemp, 0 AS modified_result, cat.category_name AS __sorting_key, cat.category_handle AS __grouping_key, '#' AS fsid, 0 AS lat, 0 AS lon, 0 AS distance,"
				+ " (SELECT COUNT (thk.keyword_id)"
				+ " FROM keywords AS k"
				+ " INNER JOIN tag_has_keyword AS thk ON (thk.keyword_id = k.id)"
				+ " INNER JOIN building_has_tag AS bht ON (thk.tag_id = bht.tag_id) "
				+ regionFilter(QUERY_TYPE.CATEGORY_QUERY)
				+ "WHERE k.keyword = cat.category_handle AND bht.building_id = @bid ) AS child_count, "
				+ RowType.CATEGORY.ordinal()
				+ " AS entry_type, "
				+ "NULL AS path, NULL AS updated, NULL AS type"
				+ " FROM categories AS cat INNER JOIN building_has_category AS bhc ON (cat.category_id = bhc.category_id)"
				+ "WHERE child_count > 0 AND bhc.building_id = @bid AND category_handle != '#poi' AND bhc.visible = 1";
	}

	private String buildDestinationQuery() {
		return "SELECT dst.destination AS _id, displayname AS displayname,"
				+ " UPPER(SUBSTR(displayname, 1, 1)) AS _icon_txt, 0 AS _key, "
				+ "floor AS floor, 0 AS dateTemp, 0 AS modified_result, "
				+ "displayname AS __sorting_key, dst.destination AS __grouping_key, UPPER(SUBSTR(displayname,1,1)) AS fsid, detail.lat AS lat, detail.lon AS lon, 0 AS distance, 0 AS child_count, "
				+ RowType.DESTINATION.ordinal()
				+ " AS entry_type, "
				+ "path, updated, type "
				+ "FROM tag_has_quicksearch AS dst JOIN tagdetails AS detail ON (dst.destination = detail._id) LEFT JOIN cache_tag_icon ON (cache_tag_icon._id = detail._id) "
				+ regionFilter(QUERY_TYPE.DESTINATION_QUERY)
				+ "WHERE CASE WHEN (SELECT 1 FROM tag_has_quicksearch WHERE tag_id = @tagID) THEN dst.tag_id = @tagID ELSE dst.tag_id = detail.parent_id END AND displayname IS NOT NULL AND detail.building_id = @bid COLLATE NOCASE";
	}

	private String buildCombinedQuery() {
		categoryQuery = buildCategoryQuery();
		destinationQuery = buildDestinationQuery();
		virtualRegionsQuery = buildVirtualRegionsQuery();
		multiDestinationQuery = buildMultiDestinationQuery();

		// SQLite numbers named parameters in order of first appearance: @name, @distLat, @distLon,
		// @bid from the pin branch, then @tagID from the destination branch. Reordering the
		// branches changes which value binds where. Rows of one branch sharing a __grouping_key collapse into
		// one, and __rank keeps the branches in this order.
		return "SELECT * FROM ("
				+ " SELECT *, 0 AS __rank FROM (" + pintagQuery
				+ ") UNION SELECT *, 1 AS __rank FROM (" + storedTagQuery
				+ ") UNION SELECT *, 2 AS __rank FROM (" + virtualRegionsQuery
				+ ") UNION SELECT *, 3 AS __rank FROM (" + multiDestinationQuery
				+ ") UNION SELECT *, 4 AS __rank FROM (" + categoryQuery
				+ ") UNION SELECT *, 5 AS __rank FROM (" + destinationQuery
				+ ") ) GROUP BY __rank, __grouping_key ORDER BY __rank ASC, __sorting_key COLLATE NOCASE ASC";

	}

	/**
	 * Yields one identical row per route of the building, which UNION and GROUP BY reduce to one
	 * entry whose child_count holds the route count. A building with no routes yields no entry.
	 */
	private String buildMultiDestinationQuery() {
		return "SELECT -1 AS _id, '"
				+ getContext().getString(R.string.caption_multidest_category)
				+ "' AS displayname,"
				+ " '?' AS _icon_txt,"
				+ " 0 AS _key, 0 AS floor,"
				+ " 0 AS dateTemp, 0 AS modified_result, -1 AS __sorting_key, -1 AS __grouping_key, '?' AS fsid, 0 AS lat, 0 AS lon, 0 AS distance,"
				+ " (SELECT DISTINCT COUNT(id)"
				+ " FROM multi_destination_route"
				+ " WHERE building_id = @bid) AS child_count, "
				+ RowType.MULTIDESTINATION.ordinal()
				+ " AS entry_type, "
				+ "NULL AS path, NULL AS updated, NULL AS type"
				+ " FROM multi_destination_route AS mroute WHERE building_id = @bid";
	}

	/**
	 * Example: with tagRegionId 7 the destination branch gets 'INNER JOIN tag_in_region AS tir ON
	 * (tir.tag_id = dst.destination AND tir.region_id = 7) '. With 0, a single space keeps the
	 * surrounding SQL tokens apart.
	 */
	private String regionFilter(QUERY_TYPE type) {
		if (tagRegionId != 0) {
			if (type == QUERY_TYPE.DESTINATION_QUERY) {
				return "INNER JOIN tag_in_region AS tir ON (tir.tag_id = "
						+ "dst.destination" + " AND tir.region_id = " + tagRegionId
						+ ") ";
			} else if (type == QUERY_TYPE.CATEGORY_QUERY) {
				return "INNER JOIN tag_in_region AS tir ON (tir.tag_id = "
						+ "thk.tag_id" + " AND tir.region_id = " + tagRegionId
						+ ") ";
			}
		}

		return " ";
	}

	/**
	 * Takes effect on the next loadInBackground, because the region id is baked into the query
	 * text here.
	 */
	public void setTagRegionId(int regionId) {
		tagRegionId = regionId;
		query = buildCombinedQuery();
	}

	@Override
	public LoaderResult loadInBackground() {
		Cursor c = null;
		SQLiteException exception = null;
		SQLiteDatabase database = databaseHelper.getReadableDatabase();

		DratetroManager manager = DratetroManager.getInstance();
		LatLong position = manager.getPosition();
		Long buildingID = manager.getCurrentTag().getBuildingID();

		String distLat = position.latitude + "";
		String distLon = position.longitude + "";

		// Five values whose positions must follow the first-appearance order of the named
		// parameters. Latitude and longitude are passed as decimal strings.
		String[] queryParams = new String[]{
				getContext().getResources()
						.getString(R.string.label_pintag_list_name),
				distLat, distLon, String.valueOf(buildingID), tagId};

		if (tagId != null) {
			try {
				c = database.rawQuery(query, queryParams);
			} catch (SQLiteException e) {
				exception = e;
			}
		}

		// At most one of exception and cursor is non-null; both are null when the tag id was null
		// and no query ran.
		return new LoaderResult(exception, c);
	}

	/**
	 * Ordinals are written into the SQL as entry_type, so get(entry_type) maps a row back.
	 * Reordering the constants changes that mapping, and an id outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException. VALUES is kept because values() returns a new array on each
	 * call.
	 */
	public enum RowType {
		STORED_TAG,
		PINTAG,
		VIRTUAL_REGIONS,
		CATEGORY,
		DESTINATION,
		MULTIDESTINATION;

		private final static RowType[] VALUES = values();

		public static RowType get(int id) {
			return VALUES[id];
		}
	}

	private enum QUERY_TYPE {
		DESTINATION_QUERY,
		CATEGORY_QUERY
	}
}
