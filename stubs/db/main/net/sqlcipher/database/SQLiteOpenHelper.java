// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (4.5.3): opens the database file
// (the password is ignored, nothing is encrypted), creates, upgrades or downgrades it to the wanted version in one
// transaction, then calls onOpen.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int newVersion;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.context = context;
        this.name = name;
        this.newVersion = version;
    }

    /**
     * A call made from inside onCreate, onUpgrade or onOpen opens a second connection here. The
     * library throws IllegalStateException for such a recursive call.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) return database;
        // A null name throws NullPointerException here, where the library opens an in-memory
        // database.
        File file = new File(name).isAbsolute() ? new File(name) : context.getDatabasePath(name);
        File directory = file.getParentFile();
        if (directory != null) directory.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, null);
        try {
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) onCreate(db);
                    else if (version > newVersion) onDowngrade(db, version, newVersion);
                    else onUpgrade(db, version, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            if (db.isOpen()) db.close();
            throw e;
        }
        database = db;
        return db;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
