/*
 * Supplies the SQLCipher database on demand, looking up the cache database's writable database
 * through DataHub on every call.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

import com.dratetro.app.android.dratetro.core.cache.DataHub

import net.sqlcipher.database.SQLiteDatabase

internal class CacheDatabaseProvider(private val context: Context) : () -> SQLiteDatabase {
    override fun invoke(): SQLiteDatabase {
        return DataHub.getDataHub(context).cacheDatabase.writableDatabase
    }
}
