/*
 * Lists the distinct routing flavors, by id and name, used by the edges of one building. It
 * returns the cursor, or the SQLite exception, inside a LoaderResult. createBundle builds the
 * argument bundle the constructor reads.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Loads all routing flavors used by the edges of a building.
 */
public class RoutingFlavorsLoader extends DratetroLoader {

    public static final String BUNDLE_BID = "bid";

    /**
     * checkNotNull throws on a null bundle. A bundle without the key yields Bundle.getLong's
     * default of 0.
     */
    private long buildingId;

    public RoutingFlavorsLoader(Context context, CacheDatabaseHelper helper, Bundle args) {
        super(context, helper, args);
        buildingId = Preconditions.checkNotNull(args).getLong(BUNDLE_BID);
    }

    public static Bundle createBundle(long buildingId) {
        final Bundle args = new Bundle();
        args.putLong(BUNDLE_BID, buildingId);
        return args;
    }

    @Override
    public LoaderResult loadInBackground() {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SQLiteException exception = null;
        Cursor cursor = null;
        // The WHERE test on e.building_id drops the NULL rows the LEFT JOIN would add, so flavors
        // with no edge in the building are excluded. DISTINCT keeps one row when many edges share
        // a flavor. The id is a long, so only digits and a sign enter the SQL text.
        String query = "SELECT DISTINCT rf.id, rf.name" +
                " FROM routing_flavors rf " +
                " LEFT JOIN edge_has_flavor e " +
                " ON e.flavor_id = rf.id" +
                " WHERE e.building_id = " + buildingId;
        // On failure the cursor stays null and the exception is returned instead. On success the
        // consumer must close the cursor.
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException se) {
            exception = se;
        }
        return new LoaderResult(exception, cursor);
    }
}
