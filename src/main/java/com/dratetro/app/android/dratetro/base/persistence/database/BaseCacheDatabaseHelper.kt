/*
 * Manages an encrypted SQLCipher cache database under the app cache directory. The database
 * property opens it lazily with a key from Preferences and recreates the file once if opening
 * fails. Any version change, up or down, drops every table and view through clear and rebuilds
 * them in onCreate. onOpen sets each connection to favour speed over durability.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

import android.content.Context

import androidx.annotation.Keep

import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.app.android.dratetro.base.persistence.Preferences

import java.io.File

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteOpenHelper

import timber.log.Timber

/**
 * The schema version is the stored exporter version plus CACHE_VERSION, e.g. 3 + 7 = 10, and
 * construction throws if that preference has no value.
 */
@Keep
open class BaseCacheDatabaseHelper protected constructor(private val context: Context)
	: SQLiteOpenHelper(context, databasePath(context), null, Preferences.DATABASE_EXPORTER_VERSION.getInteger(context)?.plus(Constants.Database.CACHE_VERSION)!!) {

	/**
	 * Opened once under a lock, and if it fails again after the file is recreated, the exception
	 * reaches the caller.
	 */
	val database: SQLiteDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
		val keyString = AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context))
		try {
			super.getWritableDatabase(keyString)
		} catch (e: SQLiteException) {
			Timber.w(e,"Failed to open database, deleting and recreating file")
			deleteCacheDatabase(context)

			super.getWritableDatabase(keyString)
		}
	}

	/**
	 * Loads the SQLCipher native libraries, which must be in place before the first open.
	 */
	init {
		SQLiteDatabase.loadLibs(context)
	}

	@Suppress("SameParameterValue")
	private fun drop(database: SQLiteDatabase, name: String, type: String = "TABLE") {
		Timber.i("Dropping $name $type")
		database.execSQL("DROP $type IF EXISTS $name")
	}

	/**
	 * Returns false and rolls back if any statement fails, because setTransactionSuccessful is
	 * then skipped, and retainSchema deletes rows instead of dropping objects.
	 */
	fun clear(retainSchema: Boolean = false, db: SQLiteDatabase = database): Boolean {
		Timber.i("Clearing database")

		with(db) {
			try {
				beginTransaction()

				// Skips SQLite's internal objects, whose names start with sqlite_.
				rawQuery("SELECT name, type FROM sqlite_master WHERE (type = 'table' OR type = 'view') AND name NOT LIKE 'sqlite_%'", null).use {
					while (it.moveToNext()) {
						val name = it.getString(0)

						Timber.e("%s %s", if (retainSchema) "DELETING FROM" else "DROPPING", name)

						if (retainSchema) {
							delete(name, null, null)
						} else {
							val type = it.getString(1)!!

							drop(this, name, type)
						}
					}
				}

				setTransactionSuccessful()
			} catch (e: SQLiteException) {
				Timber.w(e, "Failed to drop table")
				return false // No need for explicit endTransaction as finally is called
			} finally {
				endTransaction()
			}
		}

		return true
	}

	fun delete(): Boolean =
		delete(database)

	override fun onCreate(db: SQLiteDatabase) {
		// Only object subclasses are created, since a subclass with no object instance gives null
		// and is skipped.
		Tables.Creatable::class.sealedSubclasses.forEach {
			it.objectInstance?.create(db)
		}
	}

	override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		onUpgrade(db, oldVersion, newVersion)
	}

	override fun onOpen(db: SQLiteDatabase) {
		super.onOpen(db)

		with(db) {
			rawQuery("PRAGMA encoding = 'UTF-8'", null).use { it.moveToFirst() }
			rawQuery("PRAGMA synchronous = OFF", null).use { it.moveToFirst() }
			rawQuery("PRAGMA journal_mode = MEMORY", null).use { it.moveToFirst() }
			rawQuery("PRAGMA temp_store = 2", null).use { it.moveToFirst() }
			rawQuery("PRAGMA cache_size = 20000", null).use { it.moveToFirst() }
			rawQuery("PRAGMA foreign_keys = OFF;", null).use { it.moveToFirst() }
			rawQuery("PRAGMA defer_foreign_keys = ON;", null).use { it.moveToFirst() }
			rawQuery("PRAGMA automatic_index = false;", null).use { it.moveToFirst() }
			rawQuery("PRAGMA auto_vacuum = FULL;", null).use { it.moveToFirst() }
			disableWriteAheadLogging()
			setForeignKeyConstraintsEnabled(false)
		}
	}

	/**
	 * Existing rows are not migrated; every table and view is dropped, then recreated.
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		Timber.w("Upgrading database by dropping it")
		clear(db = db)
		onCreate(db)
	}

	@Keep @Deprecated(
		message = "Obsolete",
		replaceWith = ReplaceWith("this.database")
	)
	fun open(): SQLiteDatabase? =
		database

	/**
	 * The file removed is found from the computed cache path, not from the path of the handle
	 * passed in.
	 */
	fun delete(database: SQLiteDatabase): Boolean {
		Timber.i("Deleting database ${database.path}")

		database.close()

		return context.deleteDatabase(databasePath(context))
	}

	companion object {
		private fun cacheDirPath(context: Context): String =
			StringBuilder().apply {
				context.externalCacheDir?.absolutePath

				append(context.cacheDir.absolutePath)
				append(File.separator)
			}.toString()

		/**
		 * Joins the internal cache directory with the file name, so the database lives outside the
		 * default databases directory.
		 */
		private fun databasePath(context: Context): String =
			"${cacheDirPath(context)}${Constants.Database.FILE_NAME}"

		fun deleteCacheDatabase(context: Context): Boolean {
			val databasePath = databasePath(context)

			Timber.i("Deleting database $databasePath")

			return context.deleteDatabase(databasePath)
		}
	}
}
