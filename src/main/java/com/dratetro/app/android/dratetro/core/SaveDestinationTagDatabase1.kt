/*
 * Supplier that always returns the same SQLiteDatabase it was constructed with.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal class SaveDestinationTagDatabase1(
        private val database: SQLiteDatabase
) : () -> SQLiteDatabase {

    override fun invoke(): SQLiteDatabase =
            this.database

}
