/*
 * Adapts a QuickSearch into a database provider function, calling its database() again on every
 * invocation.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Provides the database of [ImageBackendProvider.QuickSearch].
 */
internal class QuickSearchDownloadDatabase(
        private val quickSearch: ImageBackendProvider.QuickSearch
) : () -> SQLiteDatabase {
    override fun invoke(): SQLiteDatabase = quickSearch.database()
}
