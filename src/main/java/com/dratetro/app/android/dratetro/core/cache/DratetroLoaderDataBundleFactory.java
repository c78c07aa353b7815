package com.dratetro.app.android.dratetro.core.cache;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Factory class to create a proper Bundle for use with one the standard
 * Loaders. e.g. interpreted by {@link DratetroLoader}.
 *
 *
 */
public final class DratetroLoaderDataBundleFactory {
	/**
	 * The Bundles datatype to create.
	 */
	protected static final String LOADER_EXPECTEDDATATYPE = "dratetro.loader.data";

	/**
	 * The ID of one of the {@link Loaders} that is used to create this specific Loader.
	 */
	protected static final String LOADER_TYPE = "dratetro.loader.id";

	/**
	 * the key for the SQL LIMIT field
	 */
	protected static final String SQL_LIMIT_FIELD = "sql_limit";
	
	/**
	 * The ID used as an argument to several sql-queries.
	 */
	public static final String DRATETRO_TAG_ID = "dratetro.tag.id";

	/**
	 * A BuildingID to choose the matching data e.g. See
	 * {@link LoaderCallback#onCreateLoader(int, Bundle)}
	 */
	protected static final String LOADERBUNDLE_KEY_BUILDINGID = "buildingID";

	/**
	 * the key for the callback ID
	 */
	protected static final String CALLBACK_ID = "callbackID";

	/**
	 * the users current position
	 */
	protected static final String DRATETRO_SEARCH_CURRENT_POSITION = "dratetro.search.currentposition.";

	/**
	 * the distance
	 */
	protected static final String DRATETRO_SEARCH_DISTANCE = "dratetro.search.distance";

	/**
	 * the floor
	 */
	protected static final String DRATETRO_SEARCH_FLOOR = "dratetro.search.floor";
	
	/**
	 * Key to put search keys in for maintaining the search state
	 */
	protected static final String DRATETRO_SEARCH_KEYS = "dratetro.search.keys";
	
	/**
	 * latitude and longitude of the selected position
	 */
	protected static final String DRATETRO_SEARCH_POSITION = "dratetro.search.position";
	
	/**
	 * type of the search
	 */
	protected static final String DRATETRO_SEARCH_TYPE = "dratetro.search.type";
	
	/**
	 * tag to search_with
	 */
	protected static final String DRATETRO_SEARCH_WITH_TAG = "dratetro.search.withTag";

	/**
	 * Creates the Bundle used for BUILDINGS Loader.
	 *
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createBuildingsDataBundle(final int loaderId, final int callbackId) {
		// LoaderCallback.onCreateLoader checks for both LOADER_TYPE and CALLBACK_ID and throws
		// IllegalArgumentException if either is absent, so every bundle meant for it carries both.
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		// The strategy is stored as its enum ordinal under the same literal key that
		// LoaderCallback reads and overwrites. Reordering the CacheLookupStrategy constants
		// therefore changes what a stored int means.
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());
		return bundle;
	}

	/**
	 * Creates the Bundle used for Loaders, that merge data from api and cache
	 *
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createCacheMergeBundle(final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());
		return bundle;
	}

	/**
	 * Creates the Bundle used for Loaders, that only need cached data
	 *
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createCacheOnlyBundle(final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		return bundle;
	}

	/**
	 * Creates the Bundle used for Loaders, with optional api.
	 *
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createCacheOptionalApiBundle(final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_OPTIONAL_API.ordinal());
		return bundle;
	}

	/**
	 * Creates the Bundle used for DESTINATIONLOADER (for destinations dropdown in UINavigation)
	 *
	 * @param tagID
	 * 			  the tagID
	 * @param loaderId
	 *            The ID of one of the {@link Loaders} that is used to create this specific Bundle.
	 * @param callbackId
	 *            The id of the callback {@link LoaderCallback#onLoadFinished(DratetroLoader, LoaderResult)},
	 *            necessary for notifying the observer and separating the data later on.
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createDestinationDataBundle(final String tagID, final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());

		// TextUtils.isEmpty treats null and "" alike: in both cases the key is left out and
		// getTagID later returns null.
		if (!TextUtils.isEmpty(tagID)) {
			bundle.putString(DRATETRO_TAG_ID, tagID);
		}

		return bundle;
	}
	
	/**
	 * Creates the Bundle used for a location search.
	 *
	 * @param loaderId
	 *            The ID of one of the {@link Loaders} that is used to create this specific Bundle.
	 * @return a Bundle ready for use.
	 */
	public static Bundle createLocationSearchBundle(final int loaderId, final com.dratetro.cps.helper.LatLong currentPosition,
			final double distance, final int floor) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		
		// The position is stored as two decimal strings, latitude first, e.g. 48.1/11.5 gives
		// {"48.1", "11.5"}; getSearchPosition returns them in that order. A null currentPosition
		// throws NullPointerException here.
		String x = String.valueOf(currentPosition.latitude);
		String y = String.valueOf(currentPosition.longitude);
		bundle.putStringArray(DRATETRO_SEARCH_POSITION, new String[] { x, y });
		bundle.putDouble(DRATETRO_SEARCH_DISTANCE, distance);
		bundle.putInt(DRATETRO_SEARCH_FLOOR, floor);
		return bundle;
	}
	
	/**
	 * Creates the Bundle used for a search.
	 *
	 * @param loaderId
	 *            The ID of one of the {@link Loaders} that is used to create this specific Bundle.
	 * @param type
	 *            the type of the search
	 * @param tag
	 *            search within a specific tag
	 * @param searchterms
	 * 			  the keywords, concatenated into one search string
	 * @return a Bundle ready for use.
	 */
	public static Bundle createSearchDataBundle(final int loaderId, final com.dratetro.cps.helper.LatLong currentPosition,
			final int floor, final int type, final String tag, final String... searchterms) {
		// A null varargs array fails fast here; an empty one is allowed and yields an empty search
		// string.
		Preconditions.checkNotNull(searchterms);
		
		final Bundle bundle = new Bundle();
		new ArrayList<String>();
		
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(DRATETRO_SEARCH_TYPE, type);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
 
		// A null tag is stored as null, and getSearchWithTag then returns null.
		bundle.putString(DRATETRO_SEARCH_WITH_TAG, tag);
		
		String x = String.valueOf(currentPosition.latitude);
		String y = String.valueOf(currentPosition.longitude);
		bundle.putStringArray(DRATETRO_SEARCH_POSITION, new String[] { x, y } );
					
		// Terms are concatenated with no separator, e.g. "foo", "bar" gives "foobar". Read the
		// result back with getSearchTermsNonArray, since it is stored as a single String.
		StringBuilder  str = new StringBuilder();
		for (String it : searchterms) {
					str.append(it);
		}
		bundle.putString(DRATETRO_SEARCH_KEYS, str.toString());
														
		bundle.putInt(DRATETRO_SEARCH_FLOOR, floor);
		return bundle;
	}

	/**
	 * Creates the Bundle used for STORED TAGS
	 *
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createStoredTagsDataBundle(final Long buildingID, final int loaderId, final int callbackId, final Integer limit) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);

		// With a null limit no SQL_LIMIT_FIELD key is written, and the STOREDTAGSLOADER query gets
		// no LIMIT clause.
		if (limit != null) {
			bundle.putInt(SQL_LIMIT_FIELD, limit.intValue());
		}
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);

		// With a null buildingID the key is omitted, and the stored-tags query then has no
		// building filter.
		if (buildingID != null) {
			bundle.putLong(LOADERBUNDLE_KEY_BUILDINGID, buildingID.longValue());
		}

		return bundle;
	}

	/**
	 * Creates the Bundle used for TAGDATALOADER.
	 *
	 * @param tag
	 *            The tag ID to load the data for.
	 * @param loaderId
	 *            The ID of one of the {@link Loaders} that is used to create this specific Bundle.
	 * @param callbackId
	 *            The id of the callback {@link LoaderCallback#onLoadFinished(DratetroLoader, LoaderResult)},
	 *            necessary for notifying the observer and separating the data later on.
	 * @return a Bundle ready for use.
	 */
	protected static Bundle createTagDataBundle(final String tag, final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		// The expected data type is also stored by ordinal, so the order of the ExpectedData
		// constants matters.
		bundle.putInt(LOADER_EXPECTEDDATATYPE, DataHub.ExpectedData.COMPLETE_BUILDING.ordinal());
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());

		if (!TextUtils.isEmpty(tag)) {
			bundle.putString(DRATETRO_TAG_ID, tag);
		}

		return bundle;
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	protected static String[] getCurrentPosition(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getStringArray(DRATETRO_SEARCH_CURRENT_POSITION);		
	}
	
	/**
	 * Bundle getters return 0 or 0.0 for an absent key, so a bundle without a floor reads as floor
	 * 0. Array and String getters return null instead.
	 */
	public static double getSearchDistance(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getDouble(DRATETRO_SEARCH_DISTANCE);
	}
	
	public static int getSearchFloor(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getInt(DRATETRO_SEARCH_FLOOR);
	}
	
	public static String[] getSearchPosition(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getStringArray(DRATETRO_SEARCH_POSITION);
	}
	
	public static String[] getSearchTerms(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getStringArray(DRATETRO_SEARCH_KEYS);
	}
	
	public static String getSearchTermsNonArray(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getString(DRATETRO_SEARCH_KEYS);
	}
	
	public static int getSearchType(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getInt(DRATETRO_SEARCH_TYPE);
	}
	
	public static String getSearchWithTag(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getString(DRATETRO_SEARCH_WITH_TAG);
	}
		
	protected static String getTagID(Bundle bundle) {
		Preconditions.checkNotNull(bundle);		
		return bundle.getString(DRATETRO_TAG_ID);
	}
	
}
