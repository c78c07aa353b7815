package com.dratetro.app.android.dratetro.core.cache.provider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Database function which fetches the database from the asset's database function on every call.
 *
 * @param asset Asset, including the database function, to be used when retrieving the database.
 */
internal class AssetDatabaseFunction(private val asset: ImageBackendProvider.Asset) : () -> SQLiteDatabase {
    /**
     * The asset's database is fetched on every call instead of being captured once, so each use
     * sees whatever asset.database() currently returns.
     */
    override fun invoke(): SQLiteDatabase = asset.database()
}
