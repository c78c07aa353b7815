/*
 * Creates a RoomsLoader on DataHub's cache database when the loader manager asks for one. The room
 * result callback is handed to the base class. args should come from
 * RoomsLoader.getLoaderParameters.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Room;
import com.google.common.collect.Multimap;

/**
 * A callback implementation for loading all rooms for a guide
 */
public final class RoomsLoaderCallback extends ALoaderManagerCallback<Multimap<Integer, Room>> {

    public RoomsLoaderCallback(Context context, ALoaderManagerCallback.ALoaderCallback<Multimap<Integer, Room>> callback) {
        super(callback, context);
    }

    /**
     * The loader id is ignored. Each new loader runs CREATE TABLE IF NOT EXISTS for cache_panorama
     * on the writable database.
     */
    @Override
    public Loader<Multimap<Integer, Room>> onCreateLoader(int id, Bundle args) {
        return new RoomsLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), args);
    }

}
