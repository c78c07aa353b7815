/*
 * Loads the tag ids of one multi destination route in route order. getLoaderParameters builds the
 * argument bundle. getQuery and getQueryArgs supply the SQL and its single bound value. objectify
 * turns the cursor into a list of strings.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a list of destinations attached to a multi destination route.
 */
public class MultiDestinationLoader extends ACursorAsyncTaskLoader<List<String>> {
    private static final String BUNDLE_PARAMETER_ROUTE_ID = "rid";

    MultiDestinationLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle args) {
        super(context, databaseHelper, args);
    }

    public static Bundle getLoaderParameters(String routeId) {
        final Bundle b = new Bundle();
        b.putString(BUNDLE_PARAMETER_ROUTE_ID, routeId);
        return b;
    }

    @Override
    protected String getQuery() {
        // ORDER BY ord makes the list order equal to the stop order of the route.
        return "SELECT tag_id FROM multi_destination_route_item " +
                "WHERE route_id = @" + BUNDLE_PARAMETER_ROUTE_ID + " ORDER BY ord ASC;";
    }

    @Override
    protected String[] getQueryArgs(Bundle parameters) {
        // A bundle without the key throws IllegalArgumentException. One with the key mapped to
        // null still passes and binds a null string.
        Preconditions.checkArgument(parameters.containsKey(BUNDLE_PARAMETER_ROUTE_ID), "Parameter bundle must contain 'rid' key.");
        return new String[]{parameters.getString(BUNDLE_PARAMETER_ROUTE_ID)};
    }

    @Override
    protected List<String> objectify(Cursor cursor) {
        final List<String> result = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            final String id = cursor.getString(cursor.getColumnIndexOrThrow("tag_id"));
            result.add(id);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
