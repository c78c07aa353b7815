/*
 * Loads the categories linked to a building through building_has_category, keyed by the 'bid' long
 * in the parameter bundle. The raw cursor is handed on unchanged, so whoever receives it owns
 * closing it.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;
import android.os.Bundle;

import com.google.common.base.Preconditions;

/**
 * A basic loader class for a list of categories.
 */
public class CategoryLoader extends ACursorAsyncTaskLoader<Cursor> {

	@Override
	protected String getQuery() {
		return "SELECT DISTINCT c.* FROM categories AS c INNER JOIN building_has_category AS bhc ON ( c.category_id = bhc.category_id)"
				+ " WHERE bhc.building_id = @bid;";
	}

	@Override
	protected String[] getQueryArgs(Bundle args) {
		// Throws IllegalArgumentException when the bundle has no 'bid' key.
		Preconditions.checkArgument(args.containsKey("bid"),
				"Parameter bundle must contain 'bid' key.");

		return new String[]{String.valueOf(args
				.getLong("bid", -1L))};
	}

	@Override
	protected Cursor objectify(Cursor cursor) {
		return cursor;
	}

	protected CategoryLoader() {
		super(null, null, null);
	}
}
