// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseCorruptException (4.5.3): SQLite found
// the file corrupt or not a database.
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException() {
    }

    public SQLiteDatabaseCorruptException(String error) {
        super(error);
    }
}
