/*
 * Adapts loader framework callbacks to the narrower ALoaderCallback: a finished load goes on as
 * onDataAvailable, and a loader reset as onDataUnavailable. Subclasses still supply onCreateLoader
 * and can use the stored Context to build the loader.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;

/**
 * Abstract loader callback class the loader framework.
 *
 * @param <T> Callback object.
 */
public abstract class ALoaderManagerCallback<T> implements LoaderManager.LoaderCallbacks<T> {
	public interface ALoaderCallback<S> {
		void onDataAvailable(S result);

		void onDataUnavailable();
	}

	private final ALoaderCallback<T> callback;
	private final Context context;

	ALoaderManagerCallback(ALoaderCallback<T> callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onLoadFinished(Loader<T> loader, T data) {
		callback.onDataAvailable(data);
	}

	@Override
	public void onLoaderReset(Loader<T> loader) {
		callback.onDataUnavailable();
	}
}
