// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (4.5.3): an error reported by SQLite.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
