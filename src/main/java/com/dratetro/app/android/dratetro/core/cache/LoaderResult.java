package com.dratetro.app.android.dratetro.core.cache;

import android.database.Cursor;

/**
 * Result used for all loaders derived from {@link DratetroLoader}
 *
 *
 */
public class LoaderResult {
	/**
	 * The resulting Cursor - could be null!
	 */
	private final Cursor	cursor;
	/**
	 * The thrown Exception - could be null!
	 */
	private final Exception	exception;

	/**
	 * Default Constructor, encapsulates both possible results and errors.
	 *
	 * @param exception
	 *            The {@link Exception} that occurred, should be null if loading was successful.
	 * @param cursor
	 *            The result of the {@link DratetroLoader}, should be null if an exception occurred.
	 */
	public LoaderResult(final Exception exception, final Cursor cursor) {
		// Neither argument is checked; both may be null. Callers should test getException before
		// using the cursor.
		this.exception = exception;
		this.cursor = cursor;
	}

	/**
	 * Returns the pre-queried cursor - <b>BEWARE: If the Exception is not null, this Cursor will not contain useful
	 * data (if any data is contained).</b>
	 *
	 * @return An instance of a Cursor encapsulated here or null.
	 */
	public Cursor getData() {
		return cursor;
	}

	/**
	 * Returns the {@link Exception} that occurred! Should be checked before using {@link #getData()}.
	 *
	 * @return An {@link Exception} or null.
	 */
	public Exception getException() {
		return exception;
	}
}
