package com.dratetro.app.android.dratetro.core.cache;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DratetroLoader extends AsyncTaskLoader<LoaderResult> {

    protected static final String BUILDING_ID_COLOUMN_NAME = "buildingID";
    protected static final String IMAGE_COLOUMN_NAME = "imageBlob";
    protected static final String KEY_BACKEND_REQUEST = "Backend Request";
    /**
     * Holds the ordinal of a CacheLookupStrategy as an int.
     */
    protected static final String KEY_CACHE_LOOKUP_STRATEGY = "CACHE LOOKUP STRATEGY";
    /**
     * Key in the bundle for the query that is executed if the first query
     * yields no rows.
     */
    protected static final String KEY_SQL_ALTERNATIVE_QUERY = "SQL Alternative";
    protected static final String KEY_SQL_ALTERNATIVE_QUERY_ARGUMENTS = "SQL Alternative Arguments";
    /**
     * Statement executed in its own transaction before the main query.
     */
    protected static final String KEY_SQL_EXTRA_STATEMENT = "SQL Extra";
    protected static final String KEY_SQL_QUERY = "SQL";
    protected static final String KEY_SQL_QUERY_ARGUMENTS = "SQL Arguments";
    private static final Logger logger = LoggerFactory
            .getLogger(DratetroLoader.class);
    private final Bundle arguments;
    private final BroadcastReceiver placeholderReceiver = null;
    /**
     * Local reference to the receiver so we can unregister it later.
     */
    private BroadcastReceiver broadcastReceiver = null;
    private LoaderResult cachedResult = null;
    protected final CacheDatabaseHelper databaseHelper;

    public DratetroLoader(final Context context,
                         final CacheDatabaseHelper databaseHelper1, final Bundle bundle) {
        super(context);
        this.databaseHelper = databaseHelper1;
        this.arguments = bundle;
    }

    /**
     * @return The {@link Logger} instance, e.g. for logging in subclasses.
     */
    static Logger getLogger() {
        return DratetroLoader.logger;
    }

    /**
     * Executes the SQL statement which was supplied in the Bundle.
     *
     * @return The resulting {@link Cursor}, or an empty {@link MatrixCursor}
     * if no query succeeded.
     */
    private Cursor queryDatabase() {
        Cursor cursor;
        cursor = null;

        Preconditions.checkArgument(arguments.containsKey(DratetroLoader.KEY_SQL_QUERY),
                "A SQL query must be provided in the bundle with the key '{}'",
                DratetroLoader.KEY_SQL_QUERY);

        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try {
            // The extra statement runs first in its own transaction. If it fails, the failure is
            // only logged and the transaction ends without being marked successful, so its changes
            // are rolled back and the main query still runs.
            if (arguments.containsKey(DratetroLoader.KEY_SQL_EXTRA_STATEMENT)) {
                final String extraStatement = arguments
                        .getString(DratetroLoader.KEY_SQL_EXTRA_STATEMENT);
                db.beginTransaction();
                try {
                    db.execSQL(extraStatement);
                    db.setTransactionSuccessful();
                } catch (final SQLiteException e) {
                    DratetroLoader.logger.warn(
                            "An error occurred while executing the extra SQL statement",
                            e);
                } finally {
                    // endTransaction is called only while this thread still holds an open
                    // transaction, to avoid ending one that is not there.
                    if (db.isOpen() && db.inTransaction()
                            && db.isDbLockedByCurrentThread()) {
                        db.endTransaction();
                    }
                }
            }
            final String query = arguments.getString(DratetroLoader.KEY_SQL_QUERY);
            final String[] args = arguments
                    .getStringArray(DratetroLoader.KEY_SQL_QUERY_ARGUMENTS);

            // A failed main query is logged and leaves the cursor null, which lets the alternative
            // query run.
            try {
                cursor = db.rawQuery(query, args);
            } catch (final SQLiteException e) {
                DratetroLoader.logger.trace("First query failed.");
            }
            // The alternative runs when the main query failed or returned no rows. getCount forces
            // the main query to execute. A failing alternative is caught by the outer handler.
            if (arguments.containsKey(DratetroLoader.KEY_SQL_ALTERNATIVE_QUERY)) {
                if ((cursor == null) || (cursor.getCount() == 0)) {
                    final String newQuery = arguments
                            .getString(DratetroLoader.KEY_SQL_ALTERNATIVE_QUERY);
                    final String[] newArgs = arguments
                            .getStringArray(DratetroLoader.KEY_SQL_ALTERNATIVE_QUERY_ARGUMENTS);
                    DratetroLoader.logger.trace(
                            "Executing alternative SQL statement '{}' with arguments '{}'.",
                            newQuery, newArgs);
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    cursor = db.rawQuery(newQuery, newArgs);
                }
            }
        } catch (final SQLiteException e) {
            DratetroLoader.logger.info("Error while querying database", e);
        }
        // Callers never get a null cursor. The empty fallback has a fixed column set that includes
        // ondevice.
        if (null == cursor) {
            cursor = new MatrixCursor(new String[]{"_id", "name", "address",
                    "distance", "ondevice", "roottag"});
        }
        return cursor;
    }

    /**
     * Logs that data would have to be downloaded from the backend.
     * <p>
     *
     * @param cursor A {@link Cursor} containing the data which was previously
     *               fetched from the database.
     */
    private void requestDownload(final Cursor cursor) {
        DratetroLoader.logger.trace("Issuing other download request");
    }

    private void discardResult(final LoaderResult data) {
        if (data != null && data.getData() != null) {
            data.getData().close();
        }
    }

    public final Bundle getBundle() {
        return arguments;
    }

    @Override
    protected void onReset() {
        DratetroLoader.logger.info("DratetroLoader was reseted.");
        // Stopping also unregisters any DataHub callback named in the bundle.
        onStopLoading();
        // Release the cached result.
        if (cachedResult != null) {
            discardResult(cachedResult);
            cachedResult = null;
        }
        if (broadcastReceiver != null) {
            Broadcast.unregisterReceiver(getContext(), broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once. A reload follows only if content changed or
        // nothing is cached yet.
        if (cachedResult != null) {
            deliverResult(cachedResult);
        }
        if (takeContentChanged() || (cachedResult == null)) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
        // A bundle that carries a callbackID has that DataHub callback unregistered on every stop
        // and on reset.
        if ((arguments != null) && arguments.containsKey("callbackID")) {

            final int callbackID = arguments.getInt("callbackID");
            DataHub.getDataHub(getContext()).unregisterCallback(callbackID);
            DratetroLoader.logger.info(
                    "DataHubCallback was unregistered with ID {}.",
                    callbackID);
        }
    }

    @Override
    public void deliverResult(final LoaderResult data) {
        DratetroLoader.logger.trace("Delivering result");
        final LoaderResult oldApps = cachedResult;
        // The result is cached even when the loader is stopped, so the next onStartLoading can
        // deliver it.
        cachedResult = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        } else if (isReset()) {
            // The loader has been reset; ignore the result and invalidate the
            // data.
            // This can happen when the Loader is reset while an asynchronous
            // query
            // is working in the background. That is, when the background thread
            // finishes its work and attempts to deliver the results to the
            // client,
            // it will see here that the Loader has been reset and thus has no
            // interest
            // in the results. We should therefore properly clean up the new
            // data.
            discardResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if ((null != oldApps) && (oldApps != data)) {
            discardResult(oldApps);

        }
    }

    @Override
    public LoaderResult loadInBackground() {
        // A missing strategy key raises IllegalArgumentException. An index outside the enum raises
        // ArrayIndexOutOfBoundsException from CacheLookupStrategy.get.
        Preconditions
                .checkArgument(
                        arguments.containsKey(DratetroLoader.KEY_CACHE_LOOKUP_STRATEGY),
                        "A cache lookup strategy (index) must be defined in the bundle.");

        Cursor cursor;
        cursor = null;

        final CacheLookupStrategy strategy = CacheLookupStrategy
                .get(arguments.getInt(DratetroLoader.KEY_CACHE_LOOKUP_STRATEGY));
        logger.debug("Loading data (strategy {})", strategy);

        switch (strategy) {
            case CACHE_MERGE_API: {
                logger.trace("Merging local and remote results");
                cursor = queryDatabase();
                requestDownload(cursor);
                break;
            }
            case CACHE_ONLY: {
                cursor = queryDatabase();
                break;
            }
            case CACHE_OPTIONAL_API: {
                logger.trace("Querying local database");
                cursor = queryDatabase();
                if ((null == cursor) || (cursor.getCount() <= 0)) {
                    logger.trace("Cache result is empty, falling back to download request.");
                    requestDownload(cursor);
                }
                break;
            }
            case FILESYSTEM_OPTIONAL_API: {
                logger.trace("Querying local filesystem");
                // not implemented yet
                logger.trace("Building image not found locally, falling back to download request.");
                // Leaves the cursor null, so this strategy yields a result whose cursor is null.
                break;
            }
            default: {
                logger.warn(
                        "Unknown cache lookup strategy <{}> defined, doing nothing",
                        strategy);
            }

        }
        // Done, return a suitable result object.
        return new LoaderResult(null, cursor);
    }

    @Override
    public void onCanceled(final LoaderResult data) {
        logger.debug("Canceling load");
        super.onCanceled(data);
        // discard result
        discardResult(data);
    }

    public interface BackendResponseNotification {

        /**
         * Called if the backend response was handled successful.
         */
        void onBackendResponse();

    }

    /**
     * Enum for the caching strategy used when loading.
     * <ul>
     * <li>{@link CacheLookupStrategy#CACHE_ONLY CACHE_ONLY} only searches local database</li>
     * <li>{@link CacheLookupStrategy#CACHE_OPTIONAL_API CACHE_OPTIONAL_API} searches local database, falls back to a download request if the result is empty</li>
     * <li>{@link CacheLookupStrategy#CACHE_MERGE_API CACHE_MERGE_API}: searches local database and issues a download request</li>
     * <li>{@link CacheLookupStrategy#FILESYSTEM_OPTIONAL_API FILESYSTEM_OPTIONAL_API} intended to search the local filesystem</li>
     * </ul>
     * <p>
     */
    public enum CacheLookupStrategy {
        CACHE_ONLY, CACHE_OPTIONAL_API, CACHE_MERGE_API, FILESYSTEM_OPTIONAL_API;

        /**
         * Returns an enum constant using the index as position in the enum.
         *
         * @param index Index of the requested enum constant. Must be between
         *              <tt>0</tt> and {@link #values() values}<tt>.length-1</tt>,
         *              otherwise an {@link IndexOutOfBoundsException} will be
         *              thrown.
         * @return The constant from the enum at the given position.
         * @throws IndexOutOfBoundsException If the given index is not in the bounds
         *                                   of the enum.
         */
        public static CacheLookupStrategy get(final int index) {
            DratetroLoader.getLogger().trace("Getting cache lookup strategy for index {}",
                    index);
            // The constant is chosen by ordinal, so reordering or inserting constants changes the
            // meaning of indexes already stored in bundles.
            return CacheLookupStrategy.values()[index];
        }
    }

    /**
     * Simple {@link BroadcastReceiver} for updates of the invoking
     * {@link DratetroLoader}; it currently only logs the broadcast.
     */
    private final static class TagScannedBroadcastReceiver extends
            BroadcastReceiver {

        private DratetroLoader loader;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            DratetroLoader.getLogger().trace("Received broadcast, updating Loader");
            // The bundle's "dratetro.loader.id" picks the case. Only ROOMSLOADER and CATEGORYLOADER
            // read the intent, and all others are ignored.
            switch (DataHub.Loaders.get(loader.getBundle().getInt(
                    "dratetro.loader.id"))) {
                case ROOMSLOADER:
                case CATEGORYLOADER: {
                    intent.getBooleanExtra("BuildingChanged", true);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

}
