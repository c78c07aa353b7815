/*
 * Wraps an open SQLCipher database with helpers that check sqlite_master for tables or views, run
 * queries, read one typed value from the first row of a result, and update-or-insert rows. Most
 * single-value readers first call isTablePresent, then build a query through query, hand the
 * cursor to Cursors with move and close set, and fall back to the caller's default when the table
 * is absent. Overloads taking one String argument wrap it in a one-element array and delegate to
 * the array version. upsert and upsert2 try an update first when where arguments exist and insert
 * only if no row changed; both skip all writes on a read-only database.
 */
package com.dratetro.app.android.dratetro.base.simplification

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Location

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

import org.threeten.bp.Instant

import timber.log.Timber

class Databases(val database: SQLiteDatabase) {
    /**
     * Returns true only if every named table exists. Here acceptView defaults to true, unlike
     * isTablePresent, so views also count. With no names passed, all returns true.
     */
    fun areTablesPresent(vararg tables: String, acceptView: Boolean = true) =
        tables.all { isTablePresent(it, acceptView) }

    fun drop(vararg tables: Tables) {
        Timber.w("Dropping tables '%s'", tables.joinToString(transform = { it.tableName }))
        // DROP TABLE IF EXISTS lets a table that is already gone be skipped without an error.
        // Tables are dropped in the order given.
        tables.forEach { database.execSQL("DROP TABLE IF EXISTS ${it.tableName}") }
    }

    /**
     * Returns false without querying when the database is closed. Otherwise it looks the name up
     * in sqlite_master, with the name bound as an argument. acceptView widens the type test to
     * include views. The name of the first matching row must equal the requested name. use closes
     * the cursor on every path.
     */
    fun isTablePresent(table: String, acceptView: Boolean = false) =
        database.isOpen && query(
            table = "sqlite_master",
            columns = arrayOf("name"),
            selection = "name = @name AND (type = 'table'${if (acceptView) " OR type = 'view'" else ""})",
            selectionArgs = arrayOf(table)
        ).use { if (it.moveToFirst()) table == it.getString(0) else false }

    /**
     * Passes the arguments through to the database query. limit is turned into text, so 1 becomes
     * "1". With move set, the cursor is advanced once and the result of moveToNext is ignored, so
     * the caller must still check the position. The cursor is returned open, and the caller owns
     * closing it.
     */
    fun query(
        table: String,
        columns: Array<out String>? = null,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        groupBy: String? = null,
        having: String? = null,
        orderBy: String? = null,
        limit: Number? = null,
        distinct: Boolean = false,
        move: Boolean = false
    ) =
        database.query(
            distinct,
            table,
            columns,
            selection,
            selectionArgs,
            groupBy,
            having,
            orderBy,
            limit?.toString()
        ).also { if (move) it.moveToNext() }

    fun rawQuery(sql: String, args: Array<out String>): Cursor = database.rawQuery(sql, args)

    /**
     * Checks the tables in order and throws on the first missing one, naming it. Tables after that
     * one are not checked. acceptView comes before the vararg, so a call that only lists tables
     * must pass acceptView by position or by name.
     */
    fun requireAll(acceptView: Boolean = false, vararg tables: String) {
        tables.forEach {
            if (!isTablePresent(it, acceptView)) throw IllegalArgumentException(
                "Database is missing '$it' ${if (acceptView) "table/view" else "table"}"
            )
        }
    }

    /**
     * A null argument stays null, and a single value becomes a one-element array.
     */
    fun singleBooleanValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String?,
        orderBy: String? = null,
        default: Boolean? = null
    ) =
        singleBooleanValue(
            table = table,
            column = column,
            selection = selection,
            selectionArgs = selectionArgs?.let { arrayOf(it) },
            orderBy = orderBy,
            default = default
        )

    /**
     * Only tables count here, not views. limit = 1 with orderBy picks which row is read. The value
     * comes from the first row through Cursors.tryBoolean. A missing table yields default.
     */
    fun singleBooleanValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        orderBy: String? = null,
        default: Boolean? = null
    ) =
        if (isTablePresent(table)) Cursors(
            query(
                table = table,
                columns = arrayOf(column),
                selection = selection,
                selectionArgs = selectionArgs,
                orderBy = orderBy,
                limit = 1
            )
        ).tryBoolean(column, move = true, close = true, defaultValue = default)
        else default

    fun singleCount(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        default: Int? = null
    ): Int? {
        // count.toString() is placed in the column list, and its resultAlias is the column read
        // back. No limit is set because an aggregate without groupBy returns one row.
        val count = Tables.Methods.Count(column)
        return if (isTablePresent(table)) Cursors(
            query(
                table,
                arrayOf(count.toString()),
                selection,
                selectionArgs
            )
        ).tryInt(
            column = count.resultAlias, move = true, close = true, defaultValue = default
        ) else default
    }

    fun singleDoubleValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        orderBy: String? = null,
        default: Double? = null
    ): Double? =
        if (isTablePresent(table))
            /**
             * Reads the first row of a one-row, optionally ordered query. A missing table or
             * view-only name yields default.
             */
            Cursors(
                query(
                    table = table,
                    columns = arrayOf(column),
                    selection = selection,
                    selectionArgs = selectionArgs,
                    orderBy = orderBy,
                    limit = 1
                )
            ).tryDouble(column, true, true, default)
        else default

    fun singleInstant(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String? = null,
        default: Instant? = null
    ): Instant? {
        // Throws IllegalArgumentException when a WHERE clause is given without an argument. A null
        // selection is allowed with or without an argument.
        require(selection == null || selectionArgs != null) {
            "Selection (WHERE clause) without arguments"
        }
        // Passing true lets the value be read from a view as well as a table.
        return if (isTablePresent(table, true)) Cursors(
            query(
                table = table, columns = arrayOf(column), selection = selection,
                selectionArgs = selectionArgs?.let { arrayOf(it) }, limit = 1
            )
        ).tryInstant(column = column, move = true, close = true, instant = default)
        else default
    }

    fun singleIntValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String?,
        orderBy: String? = null,
        default: Int? = null
    ) =
        singleIntValue(
            table = table,
            column = column,
            selection = selection,
            selectionArgs = selectionArgs?.let { arrayOf(it) },
            orderBy = orderBy,
            default = default
        )

    fun singleIntValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        orderBy: String? = null,
        default: Int? = null
    ): Int? =
        if (isTablePresent(table))
            Cursors(
                query(
                    table = table,
                    columns = arrayOf(column),
                    selection = selection,
                    selectionArgs = selectionArgs,
                    orderBy = orderBy,
                    limit = 1
                )
            ).tryInt(column, true, true, default)
        else default

    fun singleLocation(
        table: String,
        latitudeColumn: String,
        longitudeColumn: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        default: Location? = null
    ): Location? =
        if (isTablePresent(table))
            /**
             * No limit is set, so only the first row returned is used, and its order is not fixed
             * because no orderBy is given.
             */
            query(
                table = table,
                columns = arrayOf(latitudeColumn, longitudeColumn),
                selection = selection,
                selectionArgs = selectionArgs
            ).use {
                // Returns default when there is no row or when either column is NULL. For example,
                // a row of (52.5, NULL) gives default, while (52.5, 13.4) gives Location(52.5,
                // 13.4, 0).
                if (it.moveToNext())
                    (if (it.isNull(it.getColumnIndex(latitudeColumn))) null
                    else it.getDouble(it.getColumnIndex(latitudeColumn)))
                        .let { latitude ->
                            (if (it.isNull(it.getColumnIndex(longitudeColumn))) null
                            else it.getDouble(it.getColumnIndex(longitudeColumn)))
                                .let { longitude ->
                                    if (latitude == null || longitude == null) default
                                    else Location(latitude, longitude, 0)
                                }
                        }
                else default
            }
        else default

    fun singleLongValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String?,
        default: Long? = null
    ) =
        singleLongValue(
            table = table,
            column = column,
            selection = selection,
            selectionArgs = selectionArgs?.let { arrayOf(it) },
            default = default
        )

    fun singleLongValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        default: Long? = null
    ): Long? =
        if (isTablePresent(table))
            /**
             * There is no limit and no orderBy, so the value comes from whichever row SQLite
             * returns first. A missing table yields default.
             */
            Cursors(
                query(
                    table = table,
                    columns = arrayOf(column),
                    selection = selection,
                    selectionArgs = selectionArgs
                )
            ).tryLong(column, true, true, default)
        else default

    fun singleStringValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String?,
        orderBy: String? = null,
        default: String? = null
    ) =
        singleStringValue(
            table = table,
            column = column,
            selection = selection,
            selectionArgs = selectionArgs?.let { arrayOf(it) },
            orderBy = orderBy,
            default = default
        )

    fun singleStringValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<out String>? = null,
        orderBy: String? = null,
        default: String? = null
    ): String? {
        // Same guard as in singleInstant: a WHERE clause needs arguments.
        require(selection == null || selectionArgs != null) {
            "Selection (WHERE clause) without arguments"
        }
        // Views are accepted. The first row, ordered by orderBy if given, supplies the string.
        return if (isTablePresent(table, true)) Cursors(
            query(
                table = table, columns = arrayOf(column), selection = selection,
                selectionArgs = selectionArgs, limit = 1, orderBy = orderBy
            )
        ).tryString(column, move = true, close = true, defaultValue = default)
        else default
    }

    /**
     * Returns false on a read-only database. When whereArgs is null the update is skipped and an
     * insert with CONFLICT_REPLACE runs. An empty array still runs the update. If the update
     * changes at least one row, the result is true and no insert happens. A negative insert result
     * gives false.
     */
    fun upsert(
        table: String,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<out String>?
    ) =
        !database.isReadOnly && ((whereArgs?.let {
            // CONFLICT_IGNORE means a conflicting update changes no rows, which sends control on
            // to the insert.
            database.updateWithOnConflict(
                table,
                values,
                whereClause,
                it,
                SQLiteDatabase.CONFLICT_IGNORE
            )
        } ?: 0) > 0
                || database.insertWithOnConflict(
            table,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        ) >= 0L)

    fun upsert2(
        table: Tables,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<out String>?,
        idColumn: String = "ROWID"
    ) =
        upsert2(table.tableName, values, whereClause, whereArgs, idColumn)

    /**
     * Returns a row id rather than a Boolean, or null on a read-only database. The update runs
     * only when whereArgs is non-null and non-empty.
     */
    fun upsert2(
        table: String,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<out String>?,
        idColumn: String = "ROWID"
    ) =
        if (!database.isReadOnly) {
            if ((whereArgs?.takeIf { it.isNotEmpty() }?.let {
                    database.updateWithOnConflict(
                        table,
                        values,
                        whereClause,
                        it,
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                }
                    ?: 0) > 0
            )
                // After an update, this reads idColumn (ROWID by default) from the first row
                // matching the same where clause. For example, if two rows are updated, the id
                // comes from whichever row SQLite returns first. It gives null if no such table
                // exists. If nothing was updated, an insert with CONFLICT_FAIL runs and its result
                // is returned.
                singleLongValue(
                    table,
                    idColumn,
                    whereClause,
                    whereArgs,
                    null
                )
            else database.insertWithOnConflict(
                table,
                null,
                values,
                SQLiteDatabase.CONFLICT_FAIL
            )
        } else null

    /**
     * Delegates using the enum's tableName, with views excluded by default.
     */
    fun isTablePresent(table: Tables, acceptView: Boolean = false) =
        isTablePresent(table.tableName, acceptView)
}
