/*
 * Supplier that returns the same SQLCipher database it was built with on every call.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal class ImageDatabaseProvider(private val database: SQLiteDatabase) : () -> SQLiteDatabase {

    override fun invoke() = database


}
