package com.dratetro.app.android.dratetro.core.cache.provider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Database function which wraps a function fetching a SQLCipher database for the account image provider.
 *
 * @param db Supplier of the database.
 */
internal class AccountDatabaseFunction(private val db: () -> SQLiteDatabase): () -> SQLiteDatabase by db
