/*
 * Queries stored tags joined with their details and turns the rows into a multimap of Tag objects.
 * The caller builds the parameter Bundle with a getLoaderParameters overload. getQuery picks the
 * WHERE clause from the mode in that Bundle, and getQueryArgs binds the arguments in placeholder
 * order. objectify then keys each Tag by building id, or by floor when one building is loaded.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stored tags, newest first.
 * In {@link Mode#ALL} the tags are grouped by their building id, in {@link Mode#GUIDE_SPECIFIC}
 * only the tags of one building are loaded and grouped by their floor.
 * The parameter {@code limit} may be supplied to limit the number of results
 * (e.g. {@code SavedLocationsLoader.getLoaderParameters(5)}).
 */
public final class SavedLocationsLoader extends ACursorAsyncTaskLoader<Multimap<Long, Tag>> {

  /** The column to sort the result by */
  private static final String table_column_sorting_index = "modified";
  /** The column to group the result by */
  private static final String table_column_grouping_index = "building_id";

  /**
   * Bundle keys shared by the parameter factories and the query methods.
   */
  private static final String KEY_MODE = "mode";
  private static final String KEY_BUILDINGID = "bid";
  private static final String KEY_LIMIT = "limit";

  SavedLocationsLoader(final Context context, final CacheDatabaseHelper databaseHelper, final Bundle bundle) {
    super(context, databaseHelper, bundle);
  }

  @Override
  protected String getQuery() {
    // The @gid and @limit placeholders are bound by position from getQueryArgs, so the building id
    // must come before the limit. Rows sort by building id first, so each building's tags come out
    // newest first.
    return "SELECT DISTINCT tagdetails.*" + ", " + table_column_sorting_index + " AS dateTemp, "
      + "strftime('%s'," + " " + table_column_sorting_index + ","
      + " 'localtime') AS modified_result"
      + " FROM cache_stored_tags JOIN tagdetails ON (cache_stored_tags.tag_id = tagdetails._id) "
      + Mode.getWhereClause((Mode) getParameters().getSerializable(KEY_MODE))
      + "ORDER BY " + table_column_grouping_index + ", " + table_column_sorting_index
      + " " + "DESC LIMIT @limit;";
  }

  @Override
  protected String[] getQueryArgs(final Bundle bundle) {
    final List<String> selectionArgs = new ArrayList<>(2);
    if (bundle.getSerializable(KEY_MODE) == Mode.GUIDE_SPECIFIC) {
      selectionArgs.add(String.valueOf(bundle.getLong(KEY_BUILDINGID)));
    }
    // A missing limit becomes -1, which SQLite treats as no upper bound. For example,
    // getLoaderParameters(bid) returns every tag of that building.
    selectionArgs.add(String.valueOf(bundle.getInt(KEY_LIMIT, -1)));
    return selectionArgs.toArray(new String[0]);
  }

  @Override
  protected Multimap<Long, Tag> objectify(final Cursor cursor) {
    // ArrayListMultimap keeps each key's values in insertion order, so the query's newest-first
    // order survives inside every group.
    final Multimap<Long, Tag> result = ArrayListMultimap.create();

    final DataHub dataHub = DataHub.getDataHub(getContext());

    final Mode mode = (Mode) getParameters().getSerializable(KEY_MODE);

    while (cursor.moveToNext()) {
      // The Tag constructor looks up the building id in the DataHub. The remaining fields are set
      // from the row so their getters need no further DataHub lookups.
      final Tag tag = new Tag(dataHub, cursor.getString(cursor.getColumnIndex("_id")));
      tag.setDescription(cursor.getString(cursor.getColumnIndex("description")));
      tag.setDisplayName(cursor.getString(cursor.getColumnIndex("displayname")));
      tag.setFloor(cursor.getInt(cursor.getColumnIndex("floor")));
      tag.setLocation(new LatLong(cursor.getDouble(cursor.getColumnIndex("lat")),
        cursor.getDouble(cursor.getColumnIndex("lon"))));
      // The floor is widened to long to share the key type. For example, GUIDE_SPECIFIC tags on
      // floors 0 and 2 land under keys 0L and 2L.
      result.put(mode == Mode.GUIDE_SPECIFIC ? (long)tag.getFloor() : tag.getBuildingID(), tag);
    }

    cursor.close();

    return result;
  }

  public enum Mode {
    ALL(""),
    /**
     * The surrounding spaces keep the clause apart from the join before it and the ORDER BY after
     * it.
     */
    GUIDE_SPECIFIC(" WHERE " + table_column_grouping_index + " = @gid ");

    private final String whereClause;

    Mode(final String whereClause) {
      this.whereClause = whereClause;
    }

    static String getWhereClause(final Mode mode) {
      return mode.whereClause;
    }

  }

  /**
   * No building id is stored here, so getQueryArgs binds only the limit.
   */
  public static Bundle getLoaderParameters(final int limit) {
    final Bundle result = new Bundle();
    result.putInt(KEY_LIMIT, limit);
    result.putSerializable(KEY_MODE, Mode.ALL);

    return result;
  }

  /**
   * putLong unboxes bid, so it must not be null.
   */
  public static Bundle getLoaderParameters(final Long bid) {
    final Bundle result = new Bundle();
    result.putLong(KEY_BUILDINGID, bid);
    result.putSerializable(KEY_MODE, Mode.GUIDE_SPECIFIC);

    return result;
  }

  public static Bundle getLoaderParameters(final Long bid, final int limit) {
    final Bundle result = getLoaderParameters(bid);
    result.putInt(KEY_LIMIT, limit);
    return result;
  }

}
