// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement (4.5.3): a compiled statement that
// is run again with the arguments bound to it at each execute.
package net.sqlcipher.database;

import java.util.ArrayList;
import java.util.List;

public class SQLiteStatement {
    private final SQLiteDatabase database;
    private final String sql;
    private final List<Object> bindArgs = new ArrayList<>();

    SQLiteStatement(SQLiteDatabase database, String sql) {
        this.database = database;
        this.sql = sql;
    }

    private void bind(int index, Object value) {
        while (bindArgs.size() < index) bindArgs.add(null);
        bindArgs.set(index - 1, value);
    }

    public void bindString(int index, String value) {
        if (value == null) throw new IllegalArgumentException("the bind value at index " + index + " is null");
        bind(index, value);
    }

    public void bindLong(int index, long value) {
        bind(index, value);
    }

    public void clearBindings() {
        bindArgs.clear();
    }

    public void execute() {
        database.execSQL(sql, bindArgs.toArray());
    }

    public void close() {
        bindArgs.clear();
    }
}
