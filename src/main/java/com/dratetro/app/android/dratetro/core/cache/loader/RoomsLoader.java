/*
 * Loads the rooms of one building, grouped by floor, with display settings, cached panorama uri,
 * linked tag and ordered corner coordinates. While reading, it gathers every room whose panorama
 * row is missing or older than 30 minutes into one backend request. updateRequested allows at most
 * one request until onContentChanged or onReset clears it. On success the callback writes the
 * returned uris into cache_panorama, reruns loadInBackground and delivers that result.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.app.android.dratetro.core.data.Room;
import com.dratetro.app.android.dratetro.core.helper.AndroidUtils;
import com.dratetro.app.android.dratetro.core.networking.AsyncCallback;
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads all rooms for a guide
 */
public final class RoomsLoader extends ACursorAsyncTaskLoader<Multimap<Integer, Room>> {

    /**
     * UNIQUE(building_id, room_id) keeps one panorama row per room. Because updated defaults to
     * the insert time, a CONFLICT_REPLACE write replaces the old row and also refreshes its
     * timestamp.
     */
    public static final String CREATE_PANORAMA_CACHE = "CREATE TABLE IF NOT EXISTS cache_panorama (" +
            "_id INTEGER PRIMARY KEY, " +
            "building_id INTEGER REFERENCES building(id) ON UPDATE CASCADE, " +
            "room_id INTEGER REFERENCES room(id) ON UPDATE CASCADE, " +
            "updated DEFAULT CURRENT_TIMESTAMP, " +
            "uri TEXT, " +
            // Unique room panorama
            "UNIQUE (building_id, room_id));";

    // Whether the backend has already been asked for room updates
    private boolean updateRequested = false;

    /**
     * Creating the table here lets the LEFT JOIN in getQuery run before any panorama has been
     * cached.
     */
    RoomsLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle args) {
        super(context, databaseHelper, args);
        databaseHelper.getWritableDatabase().execSQL(CREATE_PANORAMA_CACHE);
    }

    public static Bundle getLoaderParameters(Long guideID) {
        final Bundle b = new Bundle();
        b.putLong("bid", guideID);
        return b;
    }

    @Override
    protected String getQuery() {
        // The placeholder is named @gid while the bundle key is "bid". The query has only one
        // parameter, so the value from getQueryArgs binds by position. With the LEFT JOINs, a room
        // with two linked tags yields two rows, and each row becomes its own Room.
        return "SELECT DISTINCT" +
                " id, floor, room_uri, room_name, room_handle," +
                " r.building_id, rhs.room_id," +
                " rhs.color, rhs.textColor, rhs.bgColor," +
                " pc.updated, pc.uri," + // panorama Cache
                " thr.tag_id" +
                " FROM room AS r" +
                " LEFT JOIN room_has_settings AS rhs" +
                " ON (r.id = rhs.room_id)" +
                " LEFT JOIN cache_panorama AS pc" +
                " ON (r.id = pc.room_id)" +
                " LEFT OUTER JOIN tag_has_room AS thr" +
                " ON (r.id = thr.room_id)" +
                " WHERE r.building_id = @gid" +
                " ORDER BY r.id";
    }

    @Override
    protected String[] getQueryArgs(Bundle parameters) {
        Preconditions.checkArgument(parameters.containsKey("bid"), "Parameter bundle must contain 'bid' key.");
        return new String[]{String.valueOf(parameters.getLong("bid", -1))};
    }

    @Override
    public void onContentChanged() {
        // Clearing the flag lets the next objectify send a fresh update request.
        updateRequested = false;
        super.onContentChanged();
    }

    @Override
    protected void onReset() {
        //LoaderManager cleared us
        updateRequested = false;
        super.onReset();
    }

    @Override
    protected Multimap<Integer, Room> objectify(Cursor cursor) {
        final Multimap<Integer, Room> result = ArrayListMultimap.create();
        final UnifiedBackendRequest.Builder apiRoomUpdate = new UnifiedBackendRequest.Builder();

        while (cursor.moveToNext()) {
            final Room room = new Room();
            final List<LatLong> corners = new ArrayList<>();

            final int id = cursor.getInt(cursor.getColumnIndex("id"));
            final long gid = cursor.getInt(cursor.getColumnIndex("building_id"));
            room.setID(cursor.getLong(cursor.getColumnIndex("id")));
            room.setName(cursor.getString(cursor.getColumnIndex("room_name")));
            room.setFloor(cursor.getInt(cursor.getColumnIndex("floor")));
            room.setContentUri(cursor.getString(cursor.getColumnIndex("room_uri")));
            room.setImageUri(cursor.getString(cursor.getColumnIndex("room_handle")));
            room.setColor(cursor.getString(cursor.getColumnIndex("color")));
            room.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
            room.setTextcolor(cursor.getString(cursor.getColumnIndex("textColor")));
            room.setTagId(cursor.getString(cursor.getColumnIndex("tag_id")));

            final String panoramaUrl = cursor.getString(cursor.getColumnIndex("uri"));
            final String panoramaFetched = cursor.getString(cursor.getColumnIndex("updated"));

            if(!AndroidUtils.isSqlNull(panoramaUrl)) {
                room.setPanoramaUri(panoramaUrl);
            }

            // A row written 45 minutes ago is earlier than now minus 30 minutes, so it needs an
            // update. A stored NULL uri, which the callback writes when the backend has no
            // panorama, asks again on every cycle that sends a request.
            final boolean requiresUpdate =
                    panoramaUrl == null
                    || panoramaFetched == null
                    || Instants.parse(panoramaFetched).isBefore(Instant.now().minus(30, ChronoUnit.MINUTES));


            if (requiresUpdate) {
                apiRoomUpdate.add(new UnifiedBackendRequest.LoadRoomFunction(gid, id));
            }

            // Each room row runs one extra query for its corners, ordered by ord. The room id
            // binds to @rid by position.
            final String sql_lgid = "room_id = @rid";
            final String[] args_lgid = {String.valueOf(id)};
            final String orderBy = "ord";
            final String[] columns = {"lat", "lon"};

            final Cursor roomCornerCursor = getReadableDatabase().query(true, "room_has_corners", columns, sql_lgid, args_lgid, null, null, orderBy, null);
            while (roomCornerCursor.moveToNext()) {
                // LatLong receives the lat column as its first argument and the lon column as its
                // second. The local variable names run the other way.
                final double longitude = roomCornerCursor.getDouble(roomCornerCursor.getColumnIndex("lat"));
                final double latitude = roomCornerCursor.getDouble(roomCornerCursor.getColumnIndex("lon"));

                final LatLong roomcorner = new LatLong(longitude, latitude);
                corners.add(roomcorner);
            }

            roomCornerCursor.close();
            room.setCorners(corners);
            result.put(room.getFloor(), room);
        }

        cursor.close();

        // The flag is set before the call, and the call is made even if no room was added. The
        // rerun in onSuccess therefore sends no second request.
        if (!updateRequested) {
            updateRequested = true;
            apiRoomUpdate.call(getContext(), new RoomUpdateCallback(this));
        }
        return result;
    }

    private static class RoomUpdateCallback extends AsyncCallback {
        private final ACursorAsyncTaskLoader loader;

        RoomUpdateCallback(RoomsLoader loader) {
            this.loader = loader;
        }

        @Override
        protected void onSuccess(UnifiedBackendRequest.StrictResponse response) {

            for (final UnifiedBackendRequest.LoadRoomFunction.Result result : (List<UnifiedBackendRequest.LoadRoomFunction.Result>) (List) response.get(UnifiedBackendRequest.Builder.Function.LOAD_ROOM)) {
                final String uri = result.room.panoramaImageUriPart != null ? "https:" + result.room.panoramaImageUriPart : null;

                final ContentValues cv = new ContentValues();
                cv.put("building_id", result.room.guideId);
                cv.put("room_id", result.room.roomId);
                cv.put("uri", uri);


                // CONFLICT_REPLACE swaps out any existing row for the same building and room pair.
                loader.getReadableDatabase().insertWithOnConflict("cache_panorama", null, cv, SQLiteDatabase.CONFLICT_REPLACE );

            }

            // Runs the query again on the callback's thread and pushes the fresh map straight to
            // the loader's consumers.
            loader.deliverResult(loader.loadInBackground());
        }

        /**
         * Failures leave updateRequested true, so nothing is retried until a content change or
         * reset.
         */
        @Override
        protected void onFailure(Response<UnifiedBackendRequest.StrictResponse> response) {
        }

        @Override
        public void onFailure(@NonNull Call<UnifiedBackendRequest.StrictResponse> call, @NonNull Throwable t) {
        }
    }
}
