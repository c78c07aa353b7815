/*
 * Runs a full-text match over the tag_searching table for the given terms and returns the raw
 * cursor. Each row carries the tag's icon data and a distance to the position from
 * DratetroManager. The constructor reads the terms from the argument Bundle and records the search
 * with the DataHub. loadInBackground binds the position and terms, then wraps either the cursor or
 * the SQLite error in a LoaderResult.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoaderDataBundleFactory;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;

/**
 * Runs a full-text search over the cached tags and orders the matches by rank and
 * by distance to the current position.
 */
public class SearchLoader extends DratetroLoader {

  /**
   * Column names exposed so readers of the cursor can find the extra columns.
   */
  public static final String COL_DIST = "dist";
  public static final String COL_SEARCH_TYPE = "search_type";

  private final String searchTerms;

  private static final String searchQuery =
    "SELECT "
      + " t.tag_id AS _id,"
      + " t.description,"
      + " t.floor,"
      + " t.lat,"
      + " t.lon,"
      + " t.displayname,"
      + " " + SearchType.SEARCH_NORMAL.ordinal() + " AS " + COL_SEARCH_TYPE + ","
      + " 0 AS sortkey,"
      + " icon.path,"
      + " icon.updated, distance(t.lat, t.lon, @lat, @lon) AS " + COL_DIST
      + " FROM tag_searching AS t"
      + " LEFT OUTER JOIN (SELECT * FROM cache_tag_icon) AS icon"
      + " ON (icon._id = t.tag_id)"
      + " LEFT OUTER JOIN tag_has_room AS thr ON (thr.tag_id = _id)"
      + " LEFT OUTER JOIN room AS r ON (r.id = thr.room_id)"
      + " WHERE t.displayname != '' AND tag_searching MATCH @searchterms"
      + " GROUP BY t.tag_id"
      + " ORDER BY rank, dist;";

  public SearchLoader(final Context context, final CacheDatabaseHelper databaseHelper, final Bundle args) {
    super(context, databaseHelper, args);
    searchTerms = DratetroLoaderDataBundleFactory.getSearchTermsNonArray(args);

    try {
      // Only these two failures are ignored, so a failed log does not stop the loader from being
      // built.
      DratetroManager.getInstance().getDataHub().logSearchRequest(searchTerms);
    } catch (final JSONException e) {
      //do nothing
    } catch (final IllegalArgumentException e) {
      //do nothing
    }
  }

  @Override
  public LoaderResult loadInBackground() {
    final LatLong coords = DratetroManager.getInstance().getPosition();
    final SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    SQLiteException error = null;
    Cursor cursor = null;
    try {
      // The appended * makes the MATCH a prefix search; for example, the terms "caf" also match
      // "cafe".
      cursor = db.rawQuery(searchQuery, new String[]{String.valueOf(coords.latitude), String.valueOf(coords.longitude), searchTerms + "*"});
    } catch (SQLiteException e) {
      // The cursor stays null here, and the caller learns of the failure from the LoaderResult.
      error = e;
    }
    return new LoaderResult(error, cursor);
  }

  public enum SearchType {
    SEARCH_NORMAL,
    SEARCH_ROUTE_START,
    SEARCH_ROUTE_DESTINATION,
    ;

    /**
     * values() returns a fresh array on each call, so it is cached once.
     */
    private static final SearchType[] allTypes = values();

    /**
     * typeId must be an ordinal from 0 to 2; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SearchType get(int typeId) {
      return allTypes[typeId];
    }
  }
}
