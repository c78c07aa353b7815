/*
 * Supplier that returns, on every call, the SQLiteDatabase passed to its constructor.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal class SaveDestinationTagDatabase2(
        private val database: SQLiteDatabase
) : () -> SQLiteDatabase {

    override fun invoke(): SQLiteDatabase =
            this.database

}
