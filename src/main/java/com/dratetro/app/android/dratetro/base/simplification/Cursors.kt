/*
 * Reads typed values by column name from the current row of an SQLCipher cursor. Each reader can
 * first advance one row (move) and close the cursor after reading (close), so one call can fetch
 * and finish a one-row result. The get readers resolve columns with getColumnIndexOrThrow and
 * throw on an unknown name. The try readers return a default when the column is absent, the cursor
 * is on no row, or the value is NULL.
 */
package com.dratetro.app.android.dratetro.base.simplification

import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.Coordinates
import net.sqlcipher.Cursor
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.OffsetTime
import org.threeten.bp.format.DateTimeParseException

class Cursors(val cursor: Cursor) {

    /**
     * True only when the name exactly matches a cursor column and the cursor sits on a row, so an
     * empty or exhausted cursor makes the try readers fall back to their default.
     */
    private fun hasValueFor(column: String) =
            column in cursor.columnNames && !(cursor.isBeforeFirst || cursor.isAfterLast)

    /**
     * Takes no move flag, so it always reads the row the cursor is already on; with close, use
     * closes the cursor even if the read throws.
     */
    fun getDouble(column: String, close: Boolean = false): Double =
            if (close) cursor.use { cursor ->
                cursor.getDouble(cursor.getColumnIndexOrThrow(column))
            } else cursor.getDouble(cursor.getColumnIndexOrThrow(column))

    fun getInstant(column: String, move: Boolean = false, close: Boolean = false) =
            Instants.parse(getString(column, move, close))

    fun getInt(column: String, move: Boolean = false, close: Boolean = false): Int {
        if (move) cursor.moveToNext()
        return if (close) cursor.use { cursor ->
            cursor.getInt(cursor.getColumnIndexOrThrow(column))
        } else cursor.getInt(cursor.getColumnIndexOrThrow(column))
    }

    fun getLong(column: String, move: Boolean = false, close: Boolean = false): Long {
        if (move) cursor.moveToNext()
        return if (close) cursor.use { cursor ->
            cursor.getLong(cursor.getColumnIndexOrThrow(column))
        } else cursor.getLong(cursor.getColumnIndexOrThrow(column))
    }

    fun getOffsetTime(column: String, move: Boolean = false, close: Boolean = false): OffsetTime =
            OffsetTime.parse(getString(column, move, close))

    fun getString(column: String, move: Boolean = false, close: Boolean = false): String {
        if (move) cursor.moveToNext()
        return if (close) cursor.use { cursor ->
            cursor.getString(cursor.getColumnIndexOrThrow(column))
        } else cursor.getString(cursor.getColumnIndexOrThrow(column))
    }

    fun moveToNext() = cursor.moveToNext()

    fun tryBoolean(
            column: String,
            move: Boolean = false,
            close: Boolean = false,
            defaultValue: Boolean? = null
    ): Boolean? {
        var result = defaultValue
        // Read once as text: 1 and "true" in any case give true, anything else false, NULL the
        // default.
        tryString(column, move, close)?.let { result = it == "1" || it.toBoolean() }
        return result
    }

    fun tryCoordinate(
            latitudeColumn: String,
            longitudeColumn: String,
            move: Boolean = false,
            close: Boolean = false,
            coordinates: Coordinates? = null
    ): Coordinates? {
        // Only the first read advances and only the second closes, so both columns come from one
        // row and the cursor stays open between the reads.
        val latitude: Double? =
                tryDouble(latitudeColumn, move) ?: coordinates?.latitude
        // Example: latitude 48.2 and longitude NULL with coordinates null makes the !! throw
        // inside runCatching, so null is returned; with coordinates given, its longitude is paired
        // with the row's latitude.
        val longitude: Double? =
                tryDouble(longitudeColumn, close = close) ?: coordinates?.longitude
        // A missing value on either side falls back to the given coordinates.
        return runCatching { Coordinate(latitude!!, longitude!!) }.getOrDefault(coordinates)
    }

    fun tryDouble(column: String, move: Boolean = false, close: Boolean = false, defaultValue: Double? = null): Double? {
        var result = defaultValue
        if (move) cursor.moveToNext()
        if (hasValueFor(column)) {
            val columnIndex = cursor.getColumnIndex(column)
            // getColumnIndex suffices because hasValueFor already confirmed the name; a NULL cell
            // leaves result at the default instead of being read as a number.
            val value = if (cursor.isNull(columnIndex)) null else cursor.getDouble(columnIndex)
            if (value != null) result = value
        }
        // Closes after the lookup whether or not a value was found, so a miss with close returns
        // the default and leaves the cursor closed.
        if (close) cursor.close()
        return result
    }

    /**
     * Both the column and defaultSeconds are whole seconds; for example, 90 becomes PT1M30S, and
     * NULL with no default gives null.
     */
    fun tryDuration(column: String, move: Boolean = false, close: Boolean = false, defaultSeconds: Long? = null) =
            tryLong(column, move, close, defaultSeconds)?.let { Duration.ofSeconds(it) }

    /**
     * The trailing let also runs when defaultInstant is null, so the Instant overload then gets
     * null as its fallback.
     */
    fun tryInstant(column: String, move: Boolean = false, close: Boolean = false, defaultInstant: String? = null): Instant? =
            defaultInstant?.let { Instants.parse(it) }.let {
                tryInstant(column, move, close, it)
            }

    fun tryInt(column: String, move: Boolean = false, close: Boolean = false, defaultValue: Int? = null): Int? {
        var result = defaultValue
        if (move) cursor.moveToNext()
        if (hasValueFor(column)) {
            val columnIndex = cursor.getColumnIndex(column)
            val value = if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex)
            if (value != null) result = value
        }
        if (close) cursor.close()
        return result
    }

    fun tryLong(column: String, move: Boolean = false, close: Boolean = false, defaultValue: Long? = null): Long? {
        var result = defaultValue
        if (move) cursor.moveToNext()
        if (hasValueFor(column)) {
            val columnIndex = cursor.getColumnIndex(column)
            val value = if (cursor.isNull(columnIndex)) null else cursor.getLong(columnIndex)
            if (value != null) result = value
        }
        if (close) cursor.close()
        return result
    }

    /**
     * The default string is parsed too, so an unparseable default throws DateTimeParseException
     * just as an unparseable stored value does.
     */
    fun tryOffsetTime(column: String, move: Boolean = false, close: Boolean = false, defaultOffsetTime: String? = null) =
            tryString(column, move, close, defaultOffsetTime)?.let { OffsetTime.parse(it) }

    fun tryString(column: String, move: Boolean = false, close: Boolean = false, defaultValue: String? = null): String? {
        var result = defaultValue
        if (move) cursor.moveToNext()
        if (hasValueFor(column)) {
            val columnIndex = cursor.getColumnIndex(column)
            val value = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
            if (value != null) result = value
        }
        if (close) cursor.close()
        return result
    }

    /**
     * If Instants.parse throws DateTimeParseException, the fallback is returned; a NULL or absent
     * column reaches the same fallback through the elvis.
     */
    fun tryInstant(column: String, move: Boolean = false, close: Boolean = false, instant: Instant?): Instant? =
            tryString(column, move, close)?.let {
                try {
                    Instants.parse(it)
                } catch (e: DateTimeParseException) {
                    instant
                }
            } ?: instant
}
