package com.dratetro.app.android.dratetro.base.persistence.database;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds an SQLCipher database. It is opened on demand by beginTransaction, or explicitly through
 * open.
 */
abstract public class DBAdapter<D extends DAO> {

    protected Set<Table> tables;
    protected SQLiteDatabase database;
    private Table table;
    private final Context context;
    private BaseCacheDatabaseHelper helper;

    public DBAdapter(Context context) {
        this.context = context;
        this.tables = new HashSet<>();
        // SQLCipher's native libraries must be loaded before any database call.
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Method to start a new database transaction. In some cases, when operations might fail,
     * this method ensures, that nothing is changed unintentionally.
     */
    public void beginTransaction() {
        // Reopens if never opened or closed since.
        if (this.database == null || !this.database.isOpen()) {
            this.open();
        }
        this.database.beginTransaction();
    }

    /**
     * Method to close all open requests for persisting of data etc.
     */
    public void close() {
        if (this.database != null && this.database.isOpen()) {
            if (this.database.inTransaction()) {
                // A transaction still open has to be ended before closing; the database is left
                // open in that case.
                throw new RuntimeException("Transaction have to be ended first!");
            }
            this.database.close();
        }
    }

    /**
     * Completes a database transaction. Possible saving of occurred changes to persistence.
     *
     * @see #setTransactionSuccessful()
     */
    public void endTransaction() {
        // Needs a database that has been opened at least once. The inTransaction guard makes extra
        // calls no-ops.
        if (this.database.inTransaction()) {
            this.database.endTransaction();
        }
    }

    /**
     * @return The actual DBAdapter for chaining
     * @throws SQLException if there was a problem while open or rather create the database
     */
    public DBAdapter<D> open() throws SQLException {
        // A new helper only when no database is open; the registered tables are created if missing.
        if (this.database == null || !this.database.isOpen()) this.helper = new BaseCacheDatabaseHelper(this.context);
        this.database = this.helper.getDatabase();
        for (Table table : this.tables) this.database.execSQL(table.create());
        return this;
    }

    protected Cursor read(Table table, String[] columns, String whereKey, String whereValue) {
        return this.read(table, columns, new String[]{whereKey}, new String[]{whereValue});
    }

    protected Cursor readAll() {
        // Requires setTable and an open database. Unlike read, it may return an empty, unclosed
        // cursor.
        return this.database.query(this.table.tableName(), null, null, null, null, null, null);
    }

    /**
     * Sets the actual table to store data there.
     * @param table the table to use and register
     */
    public void setTable(Table table) {
        this.table = table;
        this.tables.add(table);
    }

    /**
     * After as many actions as you like, commit them to persistence. Only after this call they are
     * saved regularly.
     */
    public void setTransactionSuccessful() {
        if (this.database.inTransaction()) {
            this.database.setTransactionSuccessful();
        }
    }

    /**
     * This method returns a native {@link Cursor} that contains the data of queried table with a WHERE
     * clause
     *
     * @param table       given table to query
     * @param projection  which columns to return
     * @param keys        which column to use while WHERE
     * @param selectArgs  the WHERE arguments (equal amount to {@code keys})
     * @return null if the result was empty or {@link Cursor} else.
     */
    protected Cursor read(Table table, String[] projection, String[] keys,
        String[] selectArgs) {
        Preconditions.checkArgument(keys.length == selectArgs.length,
            "All WHERE clause parts must be of equal size.");
        // For example, keys {"a", "b"} become "a = ? AND b = ?". Keys go into the SQL as is, while
        // the values are bound as arguments.
        String selection = Joiner.on(" AND ").skipNulls()
            .join(Lists.transform(Arrays.asList(keys), DBAdapter::whereEquals));
        Cursor cursor = null;
        try {
            // A DISTINCT query.
            cursor = this.database.query(true, table.tableName(), projection, selection, selectArgs,
                null, null, null, null);

        } catch (android.database.SQLException ignored) {
            // just return null if there is no matching columnValue
        }
        // A non-null result is already on its first row, and the caller must close it. An empty
        // result or a query error both yield null.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    private static String whereEquals(String t) {
        return String.format("%s = ?", t);
    }
}
