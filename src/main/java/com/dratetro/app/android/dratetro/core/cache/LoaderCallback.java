package com.dratetro.app.android.dratetro.core.cache;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.loader.AwesomeLoader;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;

import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a generic callback for {@link DratetroLoader} - all callbacks dealing with
 * {@link DratetroLoaderDataBundleFactory} should implement this class. If a
 * {@link DratetroLoader} is not correctly set up and an exception occurred, any call to {@link LoaderResult#getData()} or
 * {@link LoaderResult#getException} will result in errors.
 *
 *
 */
public abstract class LoaderCallback implements LoaderManager.LoaderCallbacks<LoaderResult> {
	private final static Logger		logger	= LoggerFactory.getLogger(LoaderCallback.class);

	protected final Context			context;
	private final CacheDatabaseHelper		databaseHelper;

	/**
	 * Default Constructor.
	 *
	 * @param context
	 * @param databaseHelper
	 */
	public LoaderCallback(final Context context, final CacheDatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/**
	 *	Creates the required loader for the given id.
	 *
	 *  Prepares the loader {@link DratetroLoader}...if you need to execute a special query, prepare it in
	 * {@link LoaderCallback#onCreateLoader(int, Bundle)}.
	 *
	 */
	@Override
	public final Loader<LoaderResult> onCreateLoader(int id, Bundle bundle) {
		// A null bundle throws NullPointerException here. A missing key throws
		// IllegalArgumentException before any loader is built.
		Preconditions.checkArgument(bundle.containsKey(DratetroLoaderDataBundleFactory.LOADER_TYPE));
		Preconditions.checkArgument(bundle.containsKey(DratetroLoaderDataBundleFactory.CALLBACK_ID));

		// The type travels as an int and is mapped back here; switching on a null enum value
		// throws NullPointerException.
		final DataHub.Loaders loaderType = DataHub.Loaders.get(bundle.getInt(DratetroLoaderDataBundleFactory.LOADER_TYPE));
		logger.trace("Creating DratetroLoader for type {}", loaderType);
		
		switch (loaderType) {
			// This branch always ends in a RuntimeException, so the framework call fails for this
			// loader type.
			case BUILDINGIMAGELOADER:
				bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.FILESYSTEM_OPTIONAL_API.ordinal());
				DratetroManager.getInstance();
				throw new RuntimeException("This is obsolete and should not be used!");
			case BUILDINGSLOADER:
				String rootTagForBuilding;
				final Tag currentTag = DratetroManager.getInstance().getCurrentTag();
				if (currentTag != null) {
					try {
						rootTagForBuilding = DataHub.getDataHub(context).getRootTagForBuildingID(
								currentTag.getBuildingID());
					} catch (SQLiteException e) {
						logger.warn("Database has not been initialized yet.");
						rootTagForBuilding = "";
					}
				} else {
					rootTagForBuilding = "";
				}
				final String orderString;
				final String distanceString;
				final LatLong currentLocation = Utils.getNetworkLocation(context);
				// Without a network location every distance is the constant 0, and rows are
				// ordered by name, case-insensitive.
				if (currentLocation == null) {
					distanceString = "0";
					orderString = " ORDER BY name COLLATE NOCASE ";
				} else {
					distanceString = "distance( lat, lon, " + currentLocation.latitude
							+ ", " + currentLocation.longitude + ")";
					orderString = " ORDER BY distance";
				}
				// Buildings on the phone get ondevice '1' and sort before server-only ones with
				// '0'; within each group, a roottag equal to rootTagForBuilding sorts first.
				// Server rows must be updated within the last day, i.e. now minus 86,400,000 ms.
				bundle.putString("SQL", "SELECT * FROM (SELECT b.id AS _id, b.name as name, (a.thoroughfare || ' ' || a.thoroughfare_no || '\n' ||a.postalcode || ' ' || a.city ) AS "
						+ " address, " + distanceString + " as distance, '1' AS ondevice, t.id AS roottag FROM building AS b JOIN address AS a ON (b.address_id = a.id)"
						+ "JOIN tag AS t ON (b.id = t.building_id AND t.parent_id is null) "
						/**
						 * Available on phone
						 */
						+ " UNION "
						/**
						 * Add buildings available on server
						 */
						+ "SELECT bl.id AS _id, bl.name, bl.address," + distanceString + " AS distance, '0' AS ondevice, bl.roottag FROM building_list AS bl"
						/**
						 * Select only those not available on device
						 */
						+ " WHERE bl.id NOT IN (SELECT id FROM building)"
						/**
						 * Check the timestamp
						 */
						+ " AND bl.updated >= " + (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)
						+ orderString + " )"
						/**
						 * Order results by available first, then by compatible roomdata
						 */
						+ "ORDER BY ondevice DESC, (roottag = '" + rootTagForBuilding + "') DESC ");
				bundle.putString("SQL Alternative", "SELECT bl.id AS _id, bl.name, bl.address, " + distanceString + " AS distance, '0' AS ondevice, bl.roottag FROM building_list AS bl WHERE bl.updated >= "
						+ (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) + orderString);
				// Null arguments match the queries above, which contain no placeholders.
				bundle.putStringArray("SQL Arguments", null);
				bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());
				DratetroManager.getInstance();
				throw new RuntimeException("This is obsolete and should not be used!");
			case ROOMSLOADER:
				// The two placeholders take the building ID, then the floor, in that order.
				bundle.putString("SQL", "SELECT id AS room_id, room_name, room_handle, room_uri, rhc.lat, rhc.lon,"
						+ " rhs.color, rhs.bgcolor, rhs.textcolor, thr.tag_id"
						+ " FROM room AS r"
						+ " LEFT JOIN room_has_corners AS rhc ON (r.id = rhc.room_id)"
						
						+ " LEFT JOIN room_has_settings AS rhs ON (r.id = rhs.room_id)"
						
						+ " LEFT OUTER JOIN tag_has_room AS thr ON (r.id = thr.room_id)"
						
						+ " WHERE building_id = ? "
						+ " AND floor = ?" 												
						+ " ORDER BY r.id, rhc.ord");
				break;
			case DESTINATIONLOADER:
				bundle.putString("SQL", "SELECT thq.destination AS _id, tagdetails.displayname AS displayname, "
						+ "tagdetails.floor AS floor, "
						+ "tagdetails.lat AS lat, "
						+ "tagdetails.lon AS lon "
						+ "FROM tag_has_quicksearch AS thq JOIN " + "tagdetails ON (thq.destination = tagdetails._id) "
						+ "WHERE thq.tag_id = ? " 
						+ "AND displayname IS NOT NULL "
						+ "GROUP BY thq.destination "
						+ "ORDER BY displayname COLLATE NOCASE");
				// The argument is the tag ID written by createDestinationDataBundle; if it is
				// absent, getString yields null.
				bundle.putStringArray("SQL Arguments", new String[] { bundle.getString(DratetroLoaderDataBundleFactory.DRATETRO_TAG_ID) });
				bundle.putString("SQL Alternative", "SELECT DISTINCT quicksearches.destination AS _id, "
				        + "tagdetails.displayname AS displayname, "
				        + "tagdetails.floor AS floor, "				        
				        + "tagdetails.lat AS lat, "
						+ "tagdetails.lon AS lon "
				        + "FROM tag_has_quicksearch quicksearches "
				        + "JOIN tag ON quicksearches.tag_id = tag.parent_id  " 
				        + "JOIN tagdetails ON (quicksearches.destination = tagdetails._id) "
				        + "WHERE tag.id LIKE ? "
				        + "AND displayname IS NOT NULL "
				        + "GROUP BY quicksearches.destination "
				        + "ORDER BY displayname COLLATE NOCASE");
				// The pattern matches any tag id containing the tag ID, e.g. "abc" gives
				// "%%abc%%"; "%%" matches the same as one "%". A null tag ID concatenates to
				// "%%null%%".
				bundle.putStringArray("SQL Alternative Arguments", new String[] { "%%" + bundle.getString(DratetroLoaderDataBundleFactory.DRATETRO_TAG_ID)
						+ "%%" });
				break;
			case POISLOADER:
				// Four placeholders: building ID and floor, then building ID and floor again for
				// the category subquery.
				bundle.putString("SQL", "SELECT n.lat, n.lon, "
						+ "k.keyword, "
						+ "t.id, "
						+ "tha.attribute_value AS floor, "
						+ "nameAttr.attribute_value AS displayname "
						+ "FROM tag AS t "
						+ "INNER JOIN tag_has_attributes AS tha ON (t.id = tha.tag_id AND tha.attribute_name = 'floor') "
						+ "INNER JOIN tag_has_attributes AS nameAttr ON (t.id = nameAttr.tag_id AND nameAttr.attribute_name = 'displayname') "
						
						+ "INNER JOIN tag_has_keyword AS thk ON (t.id = thk.tag_id) "
						
						+ "INNER JOIN keywords AS k ON (thk.keyword_id = k.id) "
						
						+ "INNER JOIN nodes AS n ON (n.node_id = t.node_id AND n.building_id = t.building_id) "
						
						+ "INNER JOIN building_has_category AS bhc ON (bhc.building_id = t.building_id)"
						
						+ "WHERE t.building_id = ? " 
						+ "AND " 
						+ "floor = ?"
						
						+ " AND k.keyword IN (SELECT c.category_handle FROM building_has_category AS bhc INNER JOIN categories AS c ON (c.category_id = bhc.category_id) WHERE building_id = ? AND floor = ?)"
						+ " GROUP BY t.id, n.lat, n.lon");
				break;
			case STOREDTAGSLOADER:
				// The strftime format comes from a string resource. The raw modified value is also
				// kept as dateTemp.
				String sql = "SELECT tagdetails.*, modified AS dateTemp, strftime('" + context.getString(R.string.datetimeFormat)
						+ "', modified ) AS modified_result FROM tagdetails JOIN cache_stored_tags ON (tagdetails._id = cache_stored_tags.tag_id)";				
				
				// Clause order must stay WHERE, ORDER BY, LIMIT, e.g. "WHERE building_id=7 ORDER
				// BY modified DESC LIMIT 5".
				if (bundle.containsKey(DratetroLoaderDataBundleFactory.LOADERBUNDLE_KEY_BUILDINGID)) {
					sql += " WHERE building_id=" + bundle.getLong(DratetroLoaderDataBundleFactory.LOADERBUNDLE_KEY_BUILDINGID);
				}
				sql += " ORDER BY modified DESC"; 

				if (bundle.containsKey(DratetroLoaderDataBundleFactory.SQL_LIMIT_FIELD)) {
					sql = sql + " LIMIT " + bundle.getInt(DratetroLoaderDataBundleFactory.SQL_LIMIT_FIELD);
				}
				bundle.putString("SQL", sql);
				break;
			// Other loader types use whatever SQL the bundle already carries.
			default:
			
		}
		
		/**
		 * Destinations are loaded by the AwesomeLoader, everything else by the DratetroLoader.
		 */
		if (loaderType == DataHub.Loaders.DESTINATIONLOADER) {
			// onLoadFinished below throws unless the delivered loader is a DratetroLoader instance.
			return new AwesomeLoader(context, databaseHelper, bundle);
		} else {
			return new DratetroLoader(context, databaseHelper, bundle);
		}
		
	}

	/**
	 * Asserts that the right Loader has been returned and calls
	 * {@link LoaderCallback#onLoadFinished(DratetroLoader, LoaderResult)}.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onLoadFinished(final Loader<LoaderResult> loader, final LoaderResult result) {
		// A loader of any other type is logged and the RuntimeException thrown, rather than the
		// result being dispatched.
		if (!(loader instanceof DratetroLoader)) {
			final RuntimeException runtimeException = new RuntimeException("Wrong type of Loader, use DratetroLoader instead!");
			logger.error("Wrong type of Loader, use DratetroLoader instead!");
			throw runtimeException;
		}
		final DratetroLoader dratetroLoader = (DratetroLoader) loader;

		// The static type DratetroLoader selects the abstract overload, so this does not recurse.
		onLoadFinished(dratetroLoader, result);
	}
	
	/**
	 * Called when the data should be loaded into the view. This mostly means accessing a field with a callback-id
	 * specific to this Loader and setting/changing the data.
	 *
	 * @param loader
	 *            The DratetroLoader that initiated this callback.
	 * @param result
	 *            The data as a {@link LoaderResult}. This contains the data as well as an exception - if the latter
	 *            occurred, querying for the data will result in problems.
	 */
	public abstract void onLoadFinished(final DratetroLoader loader, final LoaderResult result);
	
}
