package com.dratetro.app.android.dratetro.core.cache.provider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Forwards to the given database provider.
 */
internal class TagDatabaseLookup(
        private val database: () -> SQLiteDatabase
) : () -> SQLiteDatabase by database
