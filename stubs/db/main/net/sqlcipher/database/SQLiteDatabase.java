// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher
// 4.5.3), whose native library does not load on the JVM. The members the project calls hand the work on to SQLite
// through org.xerial:sqlite-jdbc, which runs here on x86_64 and aarch64. NO ENCRYPTION: the password is accepted and
// ignored, the file is plain SQLite. Every connection gets the SQL function distance(lat1, lon1, lat2, lon2) in metres.
// As in the library, one lock serialises the callers: a transaction holds it from beginTransaction to endTransaction.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.Cursor;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteJDBCLoader;

public class SQLiteDatabase {
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;
    public static final int CONFLICT_NONE = 0;
    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};
    private static final double EARTH_RADIUS = 6371000;

    /** Marks the library's cursor factories; the project passes none. */
    public interface CursorFactory {
    }

    private final String path;
    private final ReentrantLock lock = new ReentrantLock(true);
    private Connection connection;
    private int transactionDepth;
    private boolean transactionSuccessful;
    private boolean innerTransactionSuccessful;

    private SQLiteDatabase(String path, Connection connection) {
        this.path = path;
        this.connection = connection;
    }

    /** Loads the engine's native library (here sqlite-jdbc's). */
    public static synchronized void loadLibs(Context context) {
        try {
            SQLiteJDBCLoader.initialize();
        } catch (Exception e) {
            throw new UnsatisfiedLinkError("SQLite native library: " + e.getMessage());
        }
    }

    /** Opens the file, creating it if missing. The password is ignored: the file is not encrypted. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        try {
            Connection connection = new SQLiteConfig().createConnection("jdbc:sqlite:" + path);
            // The library registers no SQL function by this name, so queries that call distance()
            // work only against this stub and fail with "no such function" on a real SQLCipher
            // database. Here a NULL in any argument gives NULL. Otherwise the result is the
            // haversine distance on a sphere of radius EARTH_RADIUS; for example, one degree of
            // latitude gives about 111195 metres.
            Function.create(connection, "distance", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    for (int i = 0; i < 4; i++) {
                        if (value_type(i) == 5 /* SQLITE_NULL */) {
                            result();
                            return;
                        }
                    }
                    double lat1 = Math.toRadians(value_double(0)), lat2 = Math.toRadians(value_double(2));
                    double dLat = lat2 - lat1, dLon = Math.toRadians(value_double(3) - value_double(1));
                    double h = Math.pow(Math.sin(dLat / 2), 2)
                            + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
                    result(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
                }
            }, 4, Function.FLAG_DETERMINISTIC);
            return new SQLiteDatabase(path, connection);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    /**
     * Only SQLITE_CORRUPT and SQLITE_NOTADB get a subclass here. Every other error, including a
     * constraint violation or a full disk, becomes a plain SQLiteException. The library throws
     * narrower subclasses such as SQLiteConstraintException and SQLiteFullException, so catch
     * blocks aimed at those never run against this stub.
     */
    static SQLiteException translate(SQLException e) {
        if (e instanceof org.sqlite.SQLiteException) {
            SQLiteErrorCode code = ((org.sqlite.SQLiteException) e).getResultCode();
            if (code == SQLiteErrorCode.SQLITE_CORRUPT || code == SQLiteErrorCode.SQLITE_NOTADB) {
                return new SQLiteDatabaseCorruptException(e.getMessage());
            }
        }
        SQLiteException exception = new SQLiteException(e.getMessage());
        exception.initCause(e);
        return exception;
    }

    private Connection connection() {
        if (connection == null) throw new IllegalStateException("database " + path + " already closed");
        return connection;
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    public final String getPath() {
        return path;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public boolean isReadOnly() {
        try {
            return connection().isReadOnly();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public void close() {
        lock();
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            connection = null;
            unlock();
        }
    }

    public int getVersion() {
        try (Cursor cursor = rawQuery("PRAGMA user_version", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public boolean isDatabaseIntegrityOk() {
        try (Cursor cursor = rawQuery("PRAGMA integrity_check", null)) {
            return cursor.moveToFirst() && "ok".equalsIgnoreCase(cursor.getString(0));
        }
    }

    /** Write-ahead logging is never switched on here, so there is nothing to switch off. */
    public void disableWriteAheadLogging() {
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        execSQL("PRAGMA foreign_keys = " + (enable ? "ON" : "OFF"));
    }

    // Transactions nest; the outermost end commits only if every level was marked successful.

    public void beginTransaction() {
        lock();
        boolean begun = false;
        try {
            if (transactionDepth == 0) {
                rawExecSQL("BEGIN EXCLUSIVE;");
                transactionSuccessful = true;
            }
            transactionDepth++;
            innerTransactionSuccessful = false;
            begun = true;
        } finally {
            if (!begun) unlock();
        }
    }

    public void setTransactionSuccessful() {
        if (!inTransaction()) throw new IllegalStateException("no transaction pending");
        if (innerTransactionSuccessful) {
            throw new IllegalStateException("setTransactionSuccessful may only be called once per call to beginTransaction");
        }
        innerTransactionSuccessful = true;
    }

    public void endTransaction() {
        if (!inTransaction()) throw new IllegalStateException("no transaction pending");
        try {
            if (!innerTransactionSuccessful) transactionSuccessful = false;
            innerTransactionSuccessful = false;
            if (--transactionDepth == 0 && connection != null) {
                rawExecSQL(transactionSuccessful ? "COMMIT;" : "ROLLBACK;");
            }
        } finally {
            unlock();
        }
    }

    public boolean inTransaction() {
        return lock.isHeldByCurrentThread() && transactionDepth > 0;
    }

    public boolean isDbLockedByCurrentThread() {
        return lock.isHeldByCurrentThread();
    }

    // Statements

    /** Prepares sql; a statement SQLite rejects throws here. The caller closes it. */
    PreparedStatement prepare(String sql, Object[] bindArgs) {
        lock();
        try {
            PreparedStatement statement = connection().prepareStatement(sql);
            try {
                for (int i = 0; bindArgs != null && i < bindArgs.length; i++) bind(statement, i + 1, bindArgs[i]);
            } catch (SQLException | RuntimeException e) {
                statement.close();
                throw e;
            }
            return statement;
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            unlock();
        }
    }

    private static void bind(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) statement.setNull(index, Types.NULL);
        else if (value instanceof byte[]) statement.setBytes(index, (byte[]) value);
        else if (value instanceof Double || value instanceof Float) statement.setDouble(index, ((Number) value).doubleValue());
        else if (value instanceof Number) statement.setLong(index, ((Number) value).longValue());
        else if (value instanceof Boolean) statement.setLong(index, (Boolean) value ? 1 : 0);
        else statement.setString(index, value.toString());
    }

    /** Binds the arguments as text, as the library does; a null argument is refused. */
    private static Object[] textArgs(String[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] == null) throw new IllegalArgumentException("the bind value at index " + (i + 1) + " is null");
        }
        return args;
    }

    /** Runs a prepared statement and closes it; returns the changed rows. */
    private int execute(String sql, Object[] bindArgs) {
        lock();
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
            try (Statement changes = connection().createStatement();
                 ResultSet result = changes.executeQuery("SELECT changes()")) {
                return result.getInt(1);
            }
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            unlock();
        }
    }

    /** Runs a prepared query and reads its whole result: the column names first, then the rows. */
    List<Object[]> read(PreparedStatement statement, List<String> columns) {
        lock();
        try {
            connection();
            List<Object[]> rows = new ArrayList<>();
            if (statement.execute()) {
                try (ResultSet result = statement.getResultSet()) {
                    int count = result.getMetaData().getColumnCount();
                    for (int i = 1; i <= count; i++) columns.add(result.getMetaData().getColumnLabel(i));
                    while (result.next()) {
                        Object[] row = new Object[count];
                        for (int i = 0; i < count; i++) row[i] = result.getObject(i + 1);
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            try {
                statement.close();
            } catch (SQLException ignored) {
                // already finished with it
            }
            unlock();
        }
    }

    public void execSQL(String sql) {
        if (!sql.trim().isEmpty()) execute(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        if (bindArgs == null) throw new IllegalArgumentException("Empty bindArgs");
        execute(sql, bindArgs);
    }

    /** Runs every statement in sql, without arguments. */
    public void rawExecSQL(String sql) {
        lock();
        try {
            ((SQLiteConnection) connection()).getDatabase()._exec(sql);
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            unlock();
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            prepare(sql, null).close();
        } catch (SQLException e) {
            throw translate(e);
        }
        return new SQLiteStatement(this, sql);
    }

    /** The query runs when the cursor is first read, as in the library; SQL errors are thrown here. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new SQLiteCursor(this, prepare(sql, textArgs(selectionArgs)));
    }

    /** Binds each argument by its type (null, number, text, bytes). */
    public Cursor rawQuery(String sql, Object[] args) {
        return new SQLiteCursor(this, prepare(sql, args));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit), selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /** Returns -1 instead of throwing when the row cannot be inserted. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /** Returns the new row's id, or -1 when the conflict algorithm left the table unchanged. */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_VALUES[conflictAlgorithm])
                .append(" INTO ").append(table).append('(');
        Object[] bindArgs = null;
        if (values != null && !values.isEmpty()) {
            bindArgs = new Object[values.size()];
            int i = 0;
            for (String column : values.keySet()) {
                sql.append(i > 0 ? "," : "").append(column);
                bindArgs[i++] = values.get(column);
            }
            sql.append(") VALUES (").append("?,".repeat(bindArgs.length - 1)).append("?)");
        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        }
        lock();
        try {
            if (execute(sql.toString(), bindArgs) == 0) return -1;
            try (Statement statement = connection().createStatement();
                 ResultSet result = statement.executeQuery("SELECT last_insert_rowid()")) {
                return result.getLong(1);
            }
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            unlock();
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return updateWithOnConflict(table, values, whereClause, whereArgs, CONFLICT_NONE);
    }

    /** Returns the number of rows changed. */
    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        if (values == null || values.isEmpty()) throw new IllegalArgumentException("Empty values");
        StringBuilder sql = new StringBuilder("UPDATE").append(CONFLICT_VALUES[conflictAlgorithm])
                .append(' ').append(table).append(" SET ");
        int length = whereArgs == null ? 0 : whereArgs.length;
        Object[] bindArgs = new Object[values.size() + length];
        int i = 0;
        for (String column : values.keySet()) {
            sql.append(i > 0 ? "," : "").append(column).append("=?");
            bindArgs[i++] = values.get(column);
        }
        if (length > 0) System.arraycopy(textArgs(whereArgs), 0, bindArgs, i, length);
        if (whereClause != null && !whereClause.isEmpty()) sql.append(" WHERE ").append(whereClause);
        return execute(sql.toString(), bindArgs);
    }

    /** Returns the number of rows deleted. */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return execute("DELETE FROM " + table
                + (whereClause != null && !whereClause.isEmpty() ? " WHERE " + whereClause : ""), textArgs(whereArgs));
    }
}
