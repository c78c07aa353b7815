/*
 * Adapts an SQLCipher cursor to KCursor, reading columns by name through Cursors' try methods,
 * which return null instead of a value.
 */
package com.dratetro.app.android.dratetro.core.cache

import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.base.persistence.KCursor
import net.sqlcipher.Cursor

class KoreCursor(private val cursor: Cursors) : KCursor
{
    // Wraps a raw cursor in Cursors so callers can pass the SQLCipher result directly.
    constructor(cursor: Cursor) : this(Cursors(cursor))

    // Closes the underlying cursor; callers must call it when finished.
    override fun close()
    {
        cursor.cursor.close()
    }

    override fun getDouble(columnName: String): Double?
    {
        return cursor.tryDouble(columnName)
    }

    override fun getInt(columnName: String): Int?
    {
        return cursor.tryInt(columnName)
    }

    override fun getString(columnName: String): String?
    {
        return cursor.tryString(columnName)
    }

    override fun moveToNext(): Boolean
    {
        return cursor.cursor.moveToNext()
    }
}
