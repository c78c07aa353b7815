/*
 * Returns the same database instance on every call, unlike providers that look it up each time.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal class ConstantDatabaseProvider(private val database: SQLiteDatabase) : () -> SQLiteDatabase {
    override fun invoke(): SQLiteDatabase {
        return database
    }
}
