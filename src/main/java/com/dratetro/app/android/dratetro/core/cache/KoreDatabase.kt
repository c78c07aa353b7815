/*
 * Implements Database on the writable SQLCipher cache database, created once through
 * SingletonHolder with a Context.
 */
package com.dratetro.app.android.dratetro.core.cache

import android.content.Context
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.base.persistence.Database
import com.dratetro.base.persistence.KCursor
import net.sqlcipher.database.SQLiteDatabase

class KoreDatabase private constructor(context: Context) : Database
{
    // Defaults to DataHub's writable cache database; setNativeDatabase can swap it.
    private var database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase

    override fun query(query: String, arguments: List<String>?): KCursor
    {
        // A null argument list is passed through as null selection arguments.
        val cursor = database.rawQuery(query, arguments?.toTypedArray())

        return KoreCursor(cursor)
    }

    // Every later query and state call uses the replaced handle.
    fun setNativeDatabase(db: SQLiteDatabase)
    {
        database = db
    }

    override fun state(statement: String)
    {
        database.execSQL(statement)
    }

    companion object : SingletonHolder<KoreDatabase, Context>(::KoreDatabase)
}
