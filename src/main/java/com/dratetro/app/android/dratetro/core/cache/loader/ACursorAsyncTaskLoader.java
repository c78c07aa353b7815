/*
 * Runs a subclass-supplied SQL query on the cache database off the main thread and turns the
 * cursor into a result of type T. loadInBackground asks getQuery and getQueryArgs(parameters) for
 * the statement and passes the cursor to objectify. The last result is kept so onStartLoading can
 * resend it without querying again, unless content changed.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Base class to implement a AsyncTaskLoader that uses a cursor.
 *
 * @param <T> Type of data object
 */
abstract class ACursorAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

	protected abstract String getQuery();

	protected abstract String[] getQueryArgs(Bundle args);

	protected abstract T objectify(Cursor cursor);

	private final CacheDatabaseHelper dbHelper;
	/**
	 * Last result seen by deliverResult; null makes the next start run a fresh load.
	 */
	private T cachedResult;
	private Bundle parameters;

	ACursorAsyncTaskLoader(Context context, CacheDatabaseHelper dbHelper, Bundle parameters) {
		super(context);
		this.dbHelper = dbHelper;
		this.parameters = parameters;
	}

	SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	@Override
	public void deliverResult(T data) {
		if (isStarted()) {
			super.deliverResult(data);
		}

		// Kept whether or not it was delivered, so a stopped loader still has it to resend in
		// onStartLoading.
		cachedResult = data;
	}

	/**
	 * Gets the parameter bundle for this loader.
	 * @return Bundle
	 */
	public Bundle getParameters() {
		return parameters;
	}

	@Override
	public T loadInBackground() {
		// If rawQuery throws SQLiteException, objectify receives this empty cursor instead of
		// null.
		Cursor c = new MergeCursor(new Cursor[]{null});
		SQLiteDatabase database = dbHelper.getReadableDatabase();

		try {
			c = database.rawQuery(getQuery(), getQueryArgs(parameters));
		} catch (SQLiteException e) {
		}

		return objectify(c);
	}

	@Override
	protected void onReset() {
		onStopLoading();
		cachedResult = null;
	}

	@Override
	protected void onStartLoading() {
		if (!takeContentChanged() && cachedResult != null) {
			deliverResult(cachedResult);
			return;
		}

		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
