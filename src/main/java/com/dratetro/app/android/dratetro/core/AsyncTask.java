package com.dratetro.app.android.dratetro.core;

/**
 * Replacement of the standard {@link android.os.AsyncTask} that uses a callback from
 * here to signal the result
 *
 * @param <Input>  Parameter of the {@link #doInBackground(Object[])} method.
 * @param <Output> Result of the {@link #doInBackground(Object[])} method.
 */
abstract public class AsyncTask<Input, Output> extends android.os.AsyncTask<Input, Void, Output> {
    /**
     * May be null; the task still runs and its result is dropped instead of delivered.
     */
    private final Callback<Output> callback;

    /**
     * Creates the AsyncTask
     *
     * @param callback The callback to be called when the task completes, may be null
     */
    protected AsyncTask(Callback<Output> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Output result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread, so a non-null callback is always invoked there,
        // after the task has finished.
        if (callback != null)
            callback.onAsyncTaskResult(result);
    }

    /**
     * Callback that wants to be notified of the result
     *
     * @param <Output> Result of the {@link #doInBackground(Object[])} method.
     */
    public interface Callback<Output> {
        /**
         * Called when the {@link AsyncTask} finishes
         *
         * @param result Result of the {@link AsyncTask}
         */
        void onAsyncTaskResult(Output result);
    }
}
