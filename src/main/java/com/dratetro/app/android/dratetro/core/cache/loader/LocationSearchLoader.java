/*
 * Finds named tags on one floor within a distance of a given position. It returns the open cursor,
 * or the SQLite exception, inside a LoaderResult. The position, distance and floor are read from
 * the argument bundle once, in the constructor.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoaderDataBundleFactory;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Searches at the device's location.
 */
public class LocationSearchLoader extends DratetroLoader {

    /**
     * Elements 0 and 1 are spliced into the SQL as the last two arguments of distance(), so the
     * array needs at least two entries.
     */
    private final String[] searchPosition;
    private final double searchDistance;
    private final int searchFloor;

    public LocationSearchLoader(Context context,
                                CacheDatabaseHelper helper,
                                Bundle args) {
        super(context, helper, args);
        searchPosition = DratetroLoaderDataBundleFactory.getSearchPosition(args);
        searchDistance = DratetroLoaderDataBundleFactory.getSearchDistance(args);
        searchFloor = DratetroLoaderDataBundleFactory.getSearchFloor(args);
    }

    /**
     * The values are concatenated into the SQL text, so they appear literally. distance() is not a
     * core SQLite function and has to exist on this database. GROUP BY displayname, floor yields
     * one row per name. ORDER BY dist with LIMIT 25 then keeps the 25 nearest, so ten matches
     * return ten rows and forty return 25.
     */
    @Override
    public LoaderResult loadInBackground() {
        //to make sure we only get floor and POI with a name
        final String query = " SELECT tagdetails.*,  distance(lat, lon,"
                + searchPosition[0] + "," + searchPosition[1] + ") AS dist FROM tagdetails" +
                " WHERE dist <= " + searchDistance + " AND floor = " + searchFloor + " " +
                "AND  displayname IS NOT NULL GROUP BY " +
                "displayname, floor " +
                "ORDER BY dist ASC LIMIT 25";

        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SQLiteException exception = null;
        Cursor cursor = null;

        // A failed query leaves cursor null and records the exception, so consumers of
        // LoaderResult must check both. The cursor stays open here, and the result's consumer owns
        // it.
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            exception = e;
        }

        return new LoaderResult(exception, cursor);
    }
}
