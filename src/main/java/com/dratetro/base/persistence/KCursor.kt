/*
 * Abstraction over query results that steps forward row by row and reads columns by name;
 * closable.
 */
package com.dratetro.base.persistence

interface KCursor : AutoCloseable {
    fun moveToNext(): Boolean

    @Throws(IllegalArgumentException::class)
    fun getInt(columnName: String): Int?

    @Throws(IllegalArgumentException::class)
    fun getDouble(columnName: String): Double?

    @Throws(IllegalArgumentException::class)
    fun getString(columnName: String): String?

    fun <R> map(transform: (KCursor) -> R): List<R> {
        // Consumes the remaining rows until moveToNext returns false, then closes the cursor, even
        // if transform throws.
        return use {
            generateSequence {
                if (it.moveToNext()) transform(it) else null
            }.toList()
        }
    }
}
