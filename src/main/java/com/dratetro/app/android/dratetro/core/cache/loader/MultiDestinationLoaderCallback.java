/*
 * Creates a MultiDestinationLoader on DataHub's cache database whenever the loader manager asks
 * for one. The ALoaderCallback given to the constructor is handed to the base class.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.util.List;

/**
 * Loads a list of destinations for a multi route.
 */
public class MultiDestinationLoaderCallback extends ALoaderManagerCallback<List<String>> {

    public MultiDestinationLoaderCallback(ALoaderManagerCallback.ALoaderCallback<List<String>> callback, Context context) {
        super(callback, context);
    }

    /**
     * The loader id is ignored. args go through unchanged and should come from
     * MultiDestinationLoader.getLoaderParameters.
     */
    @Override
    public Loader<List<String>> onCreateLoader(int i, Bundle args) {
        return new MultiDestinationLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), args);
    }
}
