package com.dratetro.app.android.dratetro.core.persistence.database;

import android.content.Context;

import com.dratetro.app.android.dratetro.base.persistence.database.BaseCacheDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database helper for the application's cache, backed by {@link net.sqlcipher.database}.
 **/
public final class CacheDatabaseHelper
    extends BaseCacheDatabaseHelper {
    public CacheDatabaseHelper(final Context context) {
        super(context);
    }

    /**
     * Returns the writable database, which is readable as well.
     *
     * @return a readable and writable {@link SQLiteDatabase}.
     **/
    public SQLiteDatabase getReadableDatabase() {
        // Read requests get the same handle as write requests, so callers never receive a separate
        // read-only database.
        return getWritableDatabase();
    }

    /**
     * Returns the database held by the base helper.
     *
     * @return an open, writable {@link SQLiteDatabase}
     **/
    public SQLiteDatabase getWritableDatabase() {
        // Both getters return whatever the base helper's getDatabase supplies.
        return super.getDatabase();
    }
}
