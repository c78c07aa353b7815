// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteCursor (4.5.3): the cursor its queries return.
// The query runs when the cursor is first read (count, move or column names); its whole result is then held here.
// Values convert as SQLite converts them.
package net.sqlcipher.database;

import android.database.AbstractCursor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

/**
 * Unlike the library's cursor, which pages its rows through a CursorWindow, this one extends
 * AbstractCursor and has no window.
 */
final class SQLiteCursor extends AbstractCursor implements Cursor {
    private static final Pattern NUMBER = Pattern.compile("\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private final SQLiteDatabase database;
    private PreparedStatement statement;
    private final List<String> columns = new ArrayList<>();
    private List<Object[]> rows;

    SQLiteCursor(SQLiteDatabase database, PreparedStatement statement) {
        this.database = database;
        this.statement = statement;
    }

    private List<Object[]> rows() {
        if (rows == null) {
            if (statement == null) throw new IllegalStateException("cursor closed before it was read");
            rows = database.read(statement, columns);
            // The statement is dropped once it has been read, so the query runs only once for the
            // cursor's life. requery here keeps the same rows, whereas the library's cursor runs
            // the query again.
            statement = null;
        }
        return rows;
    }

    private Object value(int column) {
        rows();
        checkPosition();
        return rows.get(getPosition())[column];
    }

    @Override
    public int getCount() {
        return rows().size();
    }

    @Override
    public String[] getColumnNames() {
        rows();
        return columns.toArray(new String[0]);
    }

    @Override
    public int getType(int column) {
        Object value = value(column);
        if (value == null) return FIELD_TYPE_NULL;
        if (value instanceof byte[]) return FIELD_TYPE_BLOB;
        if (value instanceof Double) return FIELD_TYPE_FLOAT;
        if (value instanceof Number) return FIELD_TYPE_INTEGER;
        return FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }

    @Override
    public String getString(int column) {
        Object value = value(column);
        if (value instanceof byte[]) throw new SQLiteException("unable to convert BLOB to string");
        return value instanceof Double ? text((Double) value) : value == null ? null : value.toString();
    }

    @Override
    public byte[] getBlob(int column) {
        Object value = value(column);
        if (value instanceof Number) throw new SQLiteException("unable to convert number to BLOB");
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
    }

    @Override
    public long getLong(int column) {
        Object value = value(column);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof byte[]) throw new SQLiteException("unable to convert BLOB to number");
        Matcher number = value == null ? null : NUMBER.matcher((String) value);
        if (number == null || !number.lookingAt()) return 0;
        try {
            return Long.parseLong(number.group().trim());
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(number.group());
        }
    }

    @Override
    public double getDouble(int column) {
        Object value = value(column);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof byte[]) throw new SQLiteException("unable to convert BLOB to number");
        Matcher number = value == null ? null : NUMBER.matcher((String) value);
        return number != null && number.lookingAt() ? Double.parseDouble(number.group()) : 0;
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public void close() {
        super.close();
        if (statement != null) {
            try {
                statement.close();
            } catch (java.sql.SQLException ignored) {
                // never run, nothing to keep
            }
            statement = null;
        }
    }

    /** A REAL as SQLite writes it: 15 significant digits, always with a decimal point. */
    private static String text(double value) {
        if (Double.isInfinite(value)) return value > 0 ? "Inf" : "-Inf";
        BigDecimal decimal = new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros();
        int exponent = decimal.precision() - decimal.scale() - 1;
        if (exponent < -4 || exponent >= 15) {
            String mantissa = decimal.movePointLeft(exponent).toPlainString();
            return (mantissa.contains(".") ? mantissa : mantissa + ".0")
                    + String.format("e%s%02d", exponent < 0 ? "-" : "+", Math.abs(exponent));
        }
        String plain = decimal.toPlainString();
        return plain.contains(".") ? plain : plain + ".0";
    }
}
