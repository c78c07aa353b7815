/*
 * Loads stored tags joined with their details as a raw cursor, newest first. The query can be
 * narrowed to one building and capped by a row limit, both read from the loader's Bundle. The date
 * format is read from string resources at construction and formatted into the query together with
 * the optional WHERE clause.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Loads the stored tags, newest first, optionally restricted to one building.
 */
@Deprecated
public class StoredTagsLoader extends DratetroLoader {
  public static final String BUNDLE_KEY_BUILDINGID = "bid";
  public static final String BUNDLE_KEY_LIMIT = "limit";
  public static final String COLUMN_DATE = "modified";
  public static final String COLUMN_ID = "tag_id";
  /** The first %s takes the date format, the second one the where clause. */
  public static final String QUERY =
    "SELECT tagdetails.*, modified AS dateTemp, " +
      "strftime('%s', modified, 'localtime') AS modified_result" +
      " FROM cache_stored_tags JOIN tagdetails ON (cache_stored_tags.tag_id = tagdetails._id) %s ORDER BY modified DESC LIMIT ?";

  private final String dateFormat;

  public StoredTagsLoader(final Context context, final CacheDatabaseHelper databaseHelper, final Bundle bundle) {
    super(context, databaseHelper, bundle);
    this.dateFormat = context.getString(R.string.datetimeFormat);
  }

  @Override
  public LoaderResult loadInBackground() {
    SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    Cursor cursor = null;
    String qry;
    List<String> args = new ArrayList<String>();
    String whereClause;
    // The building value is bound through toString, so any stored type works. It goes first to
    // match the ? that precedes the one in LIMIT.
    if (getBundle().containsKey(BUNDLE_KEY_BUILDINGID)) {
      args.add(getBundle().get(BUNDLE_KEY_BUILDINGID).toString());
      whereClause = "WHERE building_id = ?";
    } else {
      // An empty clause leaves the ORDER BY directly after the join, selecting tags of every
      // building.
      whereClause = "";
    }
    qry = String.format(QUERY, dateFormat, whereClause);
    // A missing limit defaults to 1, so only the newest tag is returned.
    args.add(String.valueOf(getBundle().getInt(BUNDLE_KEY_LIMIT, 1)));
    SQLiteException error = null;
    try {
      cursor = db.rawQuery(qry, args.toArray(new String[args.size()]));
    } catch (SQLiteException e) {
      // The cursor stays null and the error travels in the LoaderResult instead.
      error = e;
    }
    return new LoaderResult(error, cursor);

  }
}
