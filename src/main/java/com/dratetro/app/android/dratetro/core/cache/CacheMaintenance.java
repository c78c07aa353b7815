/*
 * Runs cache cleanup jobs on a JobIntentService worker thread, choosing the work by the intent
 * action. CLEANUP_DBCACHE first gives every building a cache_metadata row. It then removes the
 * least recently accessed buildings beyond 15 and finally removes TTL-expired ones. CLEANUP_TTL
 * does only the expiry step, and CLEANUP_TILECACHE looks up tile cache data for one building or
 * for all of them. Removing a building recursively removes its sub-buildings, deletes its rows
 * from several tables in one transaction, deletes its cache directories, and clears the manager's
 * tags when the current tag belongs to it.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheMaintenance extends JobIntentService {
    public static final String CLEANUP_DBCACHE = "CLEANUP_DBCACHE";
    public static final String CLEANUP_TILECACHE = "CLEANUP_TILECACHE";
    public static final String CLEANUP_TTL = "CLEANUP_TTL";
    /**
     * Long extra read by CLEANUP_TILECACHE; when absent the default of -1 selects all buildings
     * instead of one.
     */
    public static final String PARAMS_BID = "BID";
    private static final Logger logger = LoggerFactory.getLogger(CacheMaintenance.class);

    /**
     * Uses the fixed job ID 1, since JobIntentService expects the same ID for all work enqueued
     * for one service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CacheMaintenance.class, 1, work);
    }

    /**
     * The cursor holds building IDs in column 0, as removeBuildings expects; a null cursor means
     * there is nothing to remove.
     */
    private void deleteTtlExpiredBuildings(SQLiteDatabase wdb) {
        Cursor buildings = Utils.getTTLExpiredBuildingIDs(wdb);
        if (buildings == null)
            return;

        if (buildings.getCount() > 0) {
            logger.trace("CacheMaintenace will now delete {} buildings with TTL timed out.", buildings.getCount());
            removeBuildings(buildings, wdb);
        }
        buildings.close();
    }

    /**
     * Deletes depth-first because File.delete only removes empty directories; the returned value
     * reflects only the final delete of the directory itself, and false also means it did not
     * exist.
     */
    private boolean deleteDirectory(File directory) {
        if (!directory.exists())
            return false;
        for (File file : directory.listFiles()) {
            if (file.isDirectory())
                deleteDirectory(file);
            else
                file.delete();
        }
        return directory.delete(); // delete the directory itself
    }

    /**
     * Get building count
     *
     * @return number of buildings in db or -1 if query for building count fails
     */

    private int countBuildings(SQLiteDatabase db) {
        // Stays -1 when the count query returns no row.
        int bid = -1;
        String query = "SELECT COUNT(id) FROM building";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            bid = cursor.getInt(0);
        }
        cursor.close();

        return bid;
    }

    /**
     * Query the entire cache metadata table.
     *
     * @return cursor of all cache metadata entries
     */

    private Cursor queryCacheMetadata(SQLiteDatabase db) {
        return db.query("cache_metadata",
                new String[]{"building_id", "update_time"},
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Orders by ascending access_time, so the least recently accessed come first; for example, 18
     * buildings with limit 3 yields the three stalest IDs.
     */
    private Cursor queryOldestBuildingIds(SQLiteDatabase db, Integer limit) {
        return db.query("cache_metadata",
                new String[]{"building_id"},
                null,
                null,
                null,
                null,
                "access_time ASC ",
                limit.toString());
    }

    /**
     * Returns the update_time of the first matching metadata row, or null when the building has no
     * cache_metadata row.
     */
    private Long getBuildingUpdateTime(SQLiteDatabase db, Long bid) {
        String[] args = {bid.toString()};

        Cursor cursor = db.query("cache_metadata",
                new String[]{"update_time"},
                "building_id = ?",
                args,
                null,
                null,
                null,
                null);

        Long result = null;
        if (cursor.moveToNext())
            result = cursor.getLong(0);

        cursor.close();
        return result;
    }

    /**
     * Returns only direct children via building_has_parentbuilding; deeper levels are reached
     * because removeBuildings recurses on this cursor.
     */
    private Cursor querySubBuildingIds(SQLiteDatabase db, long buildingId) {
        Cursor cursor = db.rawQuery("SELECT building_id FROM building_has_parentbuilding " +
                "WHERE parentbuilding_id = " + buildingId, null);
        return cursor;
    }

    /**
     * Remove the building address from db
     *
     * @param db the SQLiteDatabase
     * @param id the building ID
     * @return number of removed rows
     */
    private Integer removeBuildingAddress(SQLiteDatabase db, Long id) {
        Preconditions.checkArgument(id != null, "ID must not be null");
        logger.trace("Removing address for building with id {}", id);

        // Remains null when the building row is not found.
        Long addressId = null;
        // remove address from db
        Cursor cadid = db.query("building",
                new String[]{"address_id"},
                "id = ?",
                new String[]{id.toString()},
                null,
                null,
                null);
        if (cadid != null) {
            // we only expect one value from this query
            if (cadid.moveToFirst()) {
                addressId = cadid.getLong(cadid.getColumnIndexOrThrow("address_id"));
            }
            cadid.close();
        }

        return db.delete("address", "id = " + addressId, null);
    }

    /**
     * Removes a building and optionally all its child data like routes.
     *
     * @param wdb             the SQLiteDatabase
     * @param id              the ID of the building to delete
     * @param cascadeChildren if set to true, deletes all associated data such as routes.
     * @return number of rows deleted
     */
    private Integer removeBuilding(SQLiteDatabase wdb, Long id, boolean cascadeChildren) {
        logger.trace("Removing building with id {}, cascading: {}", id, cascadeChildren);

        // Sums deleted rows across all tables; on SQLiteException the rows counted so far are
        // still returned although the transaction is not marked successful and is rolled back.
        Integer count = 0;
        // Shared clause suffix so every table is filtered by the same ID, e.g. ID 42 gives
        // building_id = 42.
        String whereBuildingId = " = " + id;

        // disable foreign key constraints and journaling
        wdb.execSQL("PRAGMA foreign_keys = OFF; PRAGMA journal_mode = OFF");

        // start transaction
        wdb.beginTransaction();
        // Child rows are deleted before the building row inside one transaction, so the deletions
        // commit together only if setTransactionSuccessful is reached.
        try {
            // should the found building id's children be removed, too?
            if (cascadeChildren) {
                // remove address
                count += removeBuildingAddress(wdb, id);

                // delete related data
                count += wdb.delete("routes", "building_id" + whereBuildingId, null);
                count += wdb.delete("room", "building_id" + whereBuildingId, null);
                count += wdb.delete("edges", "building_id" + whereBuildingId, null);
                count += wdb.delete("edge_connections", "building_id" + whereBuildingId, null);
                count += wdb.delete("tag", "building_id" + whereBuildingId, null);
                count += wdb.delete("nodes", "building_id" + whereBuildingId, null);
            }

            // remove the building itself and its cache metadata
            count += wdb.delete("building", "id" + whereBuildingId, null);
            // Dropping the metadata row keeps the trimming and TTL queries from returning this
            // building again.
            count += wdb.delete("cache_metadata", "building_id" + whereBuildingId, null);

            // everything went fine
            wdb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The error is logged and swallowed, so removeBuildings goes on with its next
            // building.
            logger.error("Error while removing Building " + id, e);
        } finally {
            wdb.endTransaction();
        }

        return count;
    }

    /**
     * Walks the cursor from its current position. For each ID it removes sub-buildings first, then
     * the building's rows and cache directories, then clears the tags if the building or its
     * parent matches the current tag. The passed cursor is closed at the end.
     */
    private void removeBuildings(Cursor buildings, SQLiteDatabase wdb) {
        final DratetroManager dratetroManager = DratetroManager.getInstance();
        final Tag tag = dratetroManager.getCurrentTag();
        // The -1 sentinels stand for no current tag.
        Long currentBid = -1l, currentPBid = -1l;
        if (tag != null) {
            currentBid = tag.getBuildingID();
            currentPBid = tag.getParentBuildingID();
        }

        while (buildings.moveToNext()) {
            // get building id to be deleted
            long bid = buildings.getLong(0);

            // check for sub-buildings
            Cursor subBuildings = querySubBuildingIds(wdb, bid);
            // A non-empty cursor is handed to the recursive call, which closes it; only the empty
            // case is closed here.
            if (subBuildings != null && subBuildings.getCount() > 0) {
                logger.trace("Building {} has {} subbuildings that will be removed, too", bid, subBuildings.getCount());
                removeBuildings(subBuildings, wdb);
            } else if (subBuildings != null) {
                subBuildings.close();
            }

            // remove the building and relations
            removeBuilding(wdb, bid, true);

            // delete building cache directories
            deleteCacheDirectories(bid);

            // check if the DratetroManager uses that building currently
            if (bid == currentBid || bid == currentPBid) {
                // remove current tags
                dratetroManager.removeAllTags();

                // switch the selected item if we're not in background
                if (dratetroManager.getCurrentAndroidState() != IDratetroManager.AndroidState.BACKGROUND) {
                    // The selection change is posted to the UI thread because onHandleWork runs on
                    // a worker thread, and it is skipped in BACKGROUND state.
                    dratetroManager.getLifecycleController()
                            .getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dratetroManager.getLifecycleController()
                                    .selectItem(2);
                        }
                    });
                }
            }
        }
        // Closes the cursor supplied by the caller, so callers must not reuse it after this call.
        buildings.close();
    }

    /**
     * Deletes the DESTINATIONS, MAPS and DDL directories resolved by CacheUtils for the building;
     * failures are only logged.
     */
    private void deleteCacheDirectories(long bid) {
        Map<DataHub.DirectoryName, File> dirs =
                CacheUtils.getCacheDirectories(bid, getApplicationContext());

        DataHub.DirectoryName[] names = new DataHub.DirectoryName[]{
                DataHub.DirectoryName.DESTINATIONS,
                DataHub.DirectoryName.MAPS,
                DataHub.DirectoryName.DDL
        };

        for (DataHub.DirectoryName dirname : names) {
            File dir = dirs.get(dirname);
            // False covers both a missing directory and a failed delete, so the log cannot tell
            // them apart.
            if (deleteDirectory(dir)) {
                logger.trace("Cache dir {} of building {} has been successfully deleted.", dir, bid);
            } else {
                logger.trace("Cache dir {} of building {} could not be deleted.", dir, bid);
            }
        }
    }

    /**
     * Adds a metadata row per building ID; OR IGNORE turns a conflicting insert into a no-op
     * instead of an error, so existing entries stay as they are.
     */
    private void insertMissingCacheMetadata(SQLiteDatabase wdb) {
        String query = "INSERT OR IGNORE INTO cache_metadata (building_id) " +
                "SELECT id AS building_id FROM building";

        wdb.execSQL(query);
    }

    public void cleanTileCacheForAllBuildings(SQLiteDatabase db) {
        Cursor cacheMetadata = queryCacheMetadata(db);

        for (; cacheMetadata.moveToNext(); ) {
            Long buildingId = cacheMetadata.getLong(0);
            Integer updateTime = cacheMetadata.getInt(1);
        }
        cacheMetadata.close();
    }

    public void cleanTileCacheForBuilding(SQLiteDatabase db, long buildingId) {
        Long updateTime = getBuildingUpdateTime(db, buildingId);

        // A building with no cache_metadata row is logged and skipped.
        if (updateTime == null) {
            logger.warn("Cleaning TileCache for Building " + buildingId +
                    " failed. Could not find it in Database.");
            return;
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent cleanupIntent) {
        // When a debugger is attached, waits for it to finish attaching so that breakpoints in the
        // work below are hit.
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        try {
            // Opening the database and every query below may throw SQLiteException, which is
            // caught at the end of the method.
            SQLiteDatabase wdb =
                    DratetroManager.getInstance().getDataHub().getCacheDatabase().getWritableDatabase();

            switch (cleanupIntent.getAction()) {
                case CLEANUP_DBCACHE:
                    // Filling metadata first lets queryOldestBuildingIds, which reads only
                    // cache_metadata, see every building counted by countBuildings.
                    insertMissingCacheMetadata(wdb);
                    // maximum number of buildings kept in the db
                    int bl = 15;

                    // check how many buildings are stored in the db
                    int count = countBuildings(wdb);
                    // For example, 20 buildings with limit 15 removes the 5 with the oldest
                    // access_time; sub-buildings removed along with them are not counted toward
                    // those 5.
                    if (count > bl) {
                        logger.trace("CacheMaintenace will now delete {} buildings.", count - bl);
                        removeBuildings(queryOldestBuildingIds(wdb, count - bl), wdb);
                    }
                    // TTL expiry runs after the size trim, so both limits apply in one job.
                    deleteTtlExpiredBuildings(wdb);
                    break;
                case CLEANUP_TILECACHE:
                    logger.trace("CacheMaintenace will now clean the TileCache");
                    // -1 is the default for a missing extra and selects the all-buildings path.
                    long buildingId = cleanupIntent.getLongExtra(PARAMS_BID, -1);
                    if (buildingId != -1)
                        cleanTileCacheForBuilding(wdb, buildingId);
                    else
                        cleanTileCacheForAllBuildings(wdb);
                    break;
                case CLEANUP_TTL:
                    deleteTtlExpiredBuildings(wdb);
                    break;
            }
        } catch (SQLiteException e) {
            // A failing query ends the job with a warning instead of crashing the service.
            logger.warn("Cannot run CacheMaintenance, maybe there is no building in the DB, yet: ", e);
        }
    }
}
