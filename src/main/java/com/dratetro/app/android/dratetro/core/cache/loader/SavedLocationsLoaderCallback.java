/*
 * Supplies a loader callback that builds a SavedLocationsLoader over the DataHub's cache database.
 * The caller's Bundle, normally from SavedLocationsLoader.getLoaderParameters, is passed straight
 * through as the loader's parameters.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.collect.Multimap;

/**
 * Loader callback that creates a {@link SavedLocationsLoader} and passes its result to the given receiver.
 */
public final class SavedLocationsLoaderCallback
  extends ALoaderManagerCallback<Multimap<Long, Tag>> {

  public SavedLocationsLoaderCallback(final Context context, final ALoaderCallback<Multimap<Long, Tag>> receiver) {
    super(receiver, context);
  }

  @Override
  public Loader<Multimap<Long, Tag>> onCreateLoader(final int id, final Bundle bundle) {
    // The id argument is not read; each call builds a new loader from the bundle.
    return new SavedLocationsLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), bundle);
  }

}
