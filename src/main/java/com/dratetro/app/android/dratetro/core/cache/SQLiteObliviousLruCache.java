package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.util.Base64;
import android.util.LruCache;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.sqlcipher.database.SQLiteException;

/**
 * This is an LruCache that uses the SQLite database for oblivious data storage
 *
 *
 * @param <K>
 * @param <V>
 */
public class SQLiteObliviousLruCache<K, V extends Parcelable> {

	/**
	 * The soft local cache.
	 */
	private final LruCache<K, V> memoryCache;

	/**
	 * The database helper providing the persistent storage.
	 */
	private final CacheDatabaseHelper database;

	/**
	 * The identifier used to store and find the data in the database.
	 */
	private final String identifier;

	/**
	 * The maximum amount of rows in the cache.
	 */
	private final Integer limit;

	/**
	 * If the database can be created or accessed, {@link #loadFromDatabase(Object)} should be available, if not, this is
	 * set to false.
	 */
	private final boolean validCache;

	/**
	 * Simple constructor. Creates the table if it does not exist yet.
	 *
	 * @param context
	 *            A reference to the calling {@link Context}.
	 * @param identifier
	 *            The application-wide unique identifier.
	 * @param limit
	 *            The maximum limit of {@link Parcelable} objects in this cache.
	 */
	public SQLiteObliviousLruCache(final Context context, final String identifier, final int limit) {

		// Hash the identifier so that it always has the same length
		this.identifier = Utils.md5Hash(identifier);
		// limit bounds both the in-memory entries and the database rows kept by
		// trimDatabaseToLimit.
		this.limit = limit;

		// LruCache's default sizeOf counts each entry as 1, so a limit of 50 means 50 entries.
		this.memoryCache = new LruCache<K, V>(limit);
		
		// The database comes from the DratetroManager singleton, which must already be set up
		// before this constructor runs.
		this.database = DratetroManager.getInstance().getDataHub().getCacheDatabase();
		// A false result throws, so any constructed instance reports hasValidCache() as true.
		this.validCache = createTable();

		if (!this.validCache) {
			throw new SQLiteException("Can not create the required SQLite structures.");
		}

	}

	/**
	 * Trims the cache in the {@link SQLiteDatabase} down to the {@link #limit}.
	 */
	private void trimDatabaseToLimit() {
		// Keeps only the newest limit rows by timestamp and deletes the rest.
		this.database.getWritableDatabase().execSQL(
		        "DELETE FROM lru_obl_cache " + "WHERE identifier = ? AND id NOT IN (" + "SELECT id FROM lru_obl_cache " + "WHERE identifier = " + "? "
		                + "ORDER BY timestamp DESC " + "LIMIT ?" + ");",
		        new String[] { this.identifier, this.identifier, this.limit.toString() });
	}

	/**
	 * Deserializes a {@link String} representation into a {@link Object} instance.
	 *
	 * @param serialized
	 *            The string representation.
	 * @return An {@link Object}.
	 * @throws IOException
	 *             In case the underlying {@link ByteArrayInputStream} has some problems.
	 * @throws ClassNotFoundException
	 *             Might be thrown in case the {@link ObjectInputStream} can not successfully deserialize the
	 *             {@link String} representation.
	 */
	private Object deserialize(final String serialized) throws IOException, ClassNotFoundException {

		// Retrieve the byte stream and deserialize it.
		final byte[] bytes = Base64.decode(serialized, Base64.NO_PADDING | Base64.NO_WRAP);
		// The stored string is Base64 without padding or line breaks, wrapping a Java-serialized
		// object.
		final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
		final Object object = objectInputStream.readObject();

		objectInputStream.close();

		return object;

	}

	private String serialize(final Object object) throws IOException {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(object);
		objectOutputStream.close();
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Loads the values from the database.
	 *
	 * @param key
	 *            The key of the item within the cache.
	 * @return A corresponding {@link Parcelable} instance.
	 * @throws IOException
	 *             Is thrown in case the {@link Serializable} object can't be read from the {@link String}
	 *             representation.
	 * @throws ClassNotFoundException
	 *             Is thrown in case the {@link Serializable} object can't be read from the {@link String}
	 *             representation.
	 */
	@SuppressWarnings("unchecked")
	private V loadFromDatabase(final K key) throws IOException, ClassNotFoundException {

		final Cursor results = this.database.getReadableDatabase().rawQuery(
		        "SELECT value FROM lru_obl_cache WHERE identifier = ? AND key = ?;",
		        new String[] { this.identifier, key.toString() });

		try {
			if (!results.moveToFirst()) {
				return null;
			}
			final String serialized = results.getString(results.getColumnIndex("value"));
			final V value = (V) deserialize(serialized);

			return value;
		} finally {
			results.close();
		}

	}

	/**
	 * Writes the values into the database.
	 *
	 * @param key
	 *            The key of the item within the cache.
	 * @param value
	 *            The new value that should be saved in the cache.
	 * @return The new value.
	 * @throws IOException
	 *             Is thrown in case the {@link Serializable} object is not writable.
	 * @throws ClassNotFoundException
	 *             Is thrown in case the {@link Serializable} object is not writable.
	 */
	private V writeToDatabase(final K key, final V value) throws IOException, ClassNotFoundException {

		this.database.getWritableDatabase().execSQL(
		        "INSERT INTO lru_obl_cache (identifier, key, value, timestamp)" + "VALUES (?, ?, ?, ?);",
		        new Object[] { this.identifier, key.toString(), serialize(value), System.currentTimeMillis() });

		return value;

	}

	/**
	 * Retrieves the amount of rows for the current cache from the database.
	 *
	 * @return A {@link Integer} instance.
	 */
	private int countRows() {

		final Cursor result = this.database.getReadableDatabase().rawQuery(
		        "SELECT COUNT(id) AS size FROM lru_obl_cache WHERE identifier = ?;",
		        new String[] { this.identifier });

		try {
			// COUNT always yields exactly one row, named size.
			result.moveToFirst();
			return result.getInt(result.getColumnIndex("size"));
		} finally {
			result.close();
		}
	}

	/**
	 * Trims the cache in the {@link SQLiteDatabase} down to the size specified.
	 *
	 * @param size
	 *            The {@link Integer} instance holding the information about the new size.
	 */
	private void trimDatabaseToSize(final Integer size) {

		this.database.getWritableDatabase().execSQL(
		        "DELETE FROM lru_obl_cache " + "WHERE identifier = ? AND id NOT IN (" + "SELECT id FROM lru_obl_cache " + "WHERE identifier = " + "? "
		                + "ORDER BY timestamp DESC " + "LIMIT ?" + ");",
		        new String[] { this.identifier, this.identifier, size.toString() });

	}

	/**
	 * Creates this {@link SQLiteObliviousLruCache} instance's unique table inside the {@link SQLiteDatabase}.
	 */
	private boolean createTable() {

		// One table is shared by all caches; rows are told apart by the identifier column, which
		// holds the MD5 hash of the cache name.
		final String sql = "CREATE TABLE IF NOT EXISTS " // Type and existence check.
		        + "lru_obl_cache " // The table name.
		        + "(" // Columns.
		        + " id INTEGER PRIMARY KEY AUTOINCREMENT," // The PK.
		        + " identifier ," // This is used as identifier to deal with multiple cache IDs.
		        + " key," // The actual key used for the database.
		        + " value," // The serialized value.
		        + " timestamp " // The timestamp - needed to remove old cache entries.
		        + ")";

		// execSQL throws if the statement fails, so reaching the return means the table exists.
		this.database.getWritableDatabase().execSQL(sql);
		return true;

	}

	/**
	 * Clears the cache.
	 */
	public void clear() {
		// Memory is emptied fully, but the database is only trimmed to the newest limit rows.
		this.memoryCache.evictAll();
		trimDatabaseToLimit();
	}

	/**
	 * To be used like
	 * {@link Map#get(Object)}
	 *
	 * @param key
	 *            The key of the {@link Parcelable} to be retrieved.
	 * @return The corresponding {@link Parcelable} instance.
	 */
	public V get(final K key) throws IOException, ClassNotFoundException {

		// Memory is checked first. A database hit is returned without being put back into memory.
		final V memValue = this.memoryCache.get(key);

		if (memValue == null) {
			return loadFromDatabase(key);
		}

		return memValue;
	}

	/**
	 * Returns if the database is prepared to be accessed.
	 */
	public boolean hasValidCache() {
		return this.validCache;
	}

	/**
	 * To be used like
	 * {@link Map#put(Object, Object)}
	 *
	 * @param key
	 *            The key identifying the object within the cache.
	 * @param value
	 *            The new value for the cache.
	 * @return The new value.
	 * @throws IOException
	 *             Is thrown in case the {@link Serializable} object can't be read from the {@link String}
	 *             representation.
	 * @throws ClassNotFoundException
	 *             Is thrown in case the {@link Serializable} object can't be read from the {@link String}
	 *             representation.
	 */
	public V put(final K key, final V value) throws IOException, ClassNotFoundException {

		// Memory is written before the database, so if the database write throws, the memory entry
		// stays.
		this.memoryCache.put(key, value);

		writeToDatabase(key, value);

		return value;

	}

	/**
	 * Retrieves the amount of rows for the current cache from the database.
	 *
	 * @return A {@link Integer} instance.
	 */
	public int size() {
		return countRows();
	}

	/**
	 * Trims the memory cache and the database down to the given size.
	 *
	 * @param size
	 *            To which the cache should be trimmed.
	 */
	public void trimToSize(final int size) throws Exception {
		// Memory and database are trimmed to the same entry count.
		this.memoryCache.trimToSize(size);
		trimDatabaseToSize(size);
	}

}
