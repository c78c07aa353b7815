// Stand-in for SQLite's own Android bindings, org.sqlite.database.sqlite.SQLiteDatabase, which no registry serves:
// the member SqlUtils calls, handed on to the same SQLite engine (sqlite-jdbc) as the SQLCipher stand-in.
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {
    private final net.sqlcipher.database.SQLiteDatabase database;

    private SQLiteDatabase(net.sqlcipher.database.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path) {
        return new SQLiteDatabase(net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(path, null, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
