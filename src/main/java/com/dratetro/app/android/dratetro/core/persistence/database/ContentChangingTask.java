/*
 * Base for background tasks that change stored content: after the background work finishes,
 * onPostExecute tells the given loader its content changed so it can reload.
 */
package com.dratetro.app.android.dratetro.core.persistence.database;

import android.os.AsyncTask;

import androidx.loader.content.Loader;

public abstract class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
    private  Loader<?> loader;

    ContentChangingTask(Loader<?> loader) {
        this.loader = loader;
    }

    @Override
    protected void onPostExecute(T3 o) {
        loader.onContentChanged();
    }
}
