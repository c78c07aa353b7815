package com.dratetro.app.android.dratetro.core.cache.provider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Database function which wraps a function fetching a SQLCipher database for the image URI lookup.
 *
 * @param db Supplier of the database.
 */
internal class ImageUriLookupDatabaseFunction(private val db: () -> SQLiteDatabase) : () -> SQLiteDatabase by db
