package com.dratetro.app.android.dratetro.base.persistence.database;

import android.database.Cursor;

/**
 * Abstract class for all Data Access Object (D)
 */
public abstract class DAO<D> {

    /**
     * NULL if data was not persisted.
     */
    protected Long id;

    /**
     * Builds a D from the given cursor.
     */
    protected abstract D inflate(Cursor cursor);
}
