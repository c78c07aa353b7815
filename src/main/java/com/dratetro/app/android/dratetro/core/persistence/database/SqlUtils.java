/*
 * Static checks on a SQLite database, one for whether a named table exists and one for whether a
 * table holds at least one row.
 */
package com.dratetro.app.android.dratetro.core.persistence.database;

import android.database.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class SqlUtils {
    private final static Logger logger = LoggerFactory.getLogger(SqlUtils.class);

    public static boolean verifyTableExists(SQLiteDatabase database, String tableName) {
        boolean result = false;
        Cursor cursor = null;

        try {
            // The name is bound as a parameter; a match yields one row holding 1, and no match
            // yields no rows, so result stays false.
            cursor = database.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            // Any query failure is logged and reported as false, the same as a missing table.
            logger.error("Error while verifying database contains table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static boolean verifyTableNotEmpty(SQLiteDatabase database, String tableName) {
        boolean result = false;
        // Call verifyTableExists first if the table may be absent, because the name is
        // concatenated into the SQL and a query error is not caught here.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0) > 0;
        }
        cursor.close();
        return result;
    }
}
