/*
 * Retrofit callback base that keeps response handling off the main thread and routes each response
 * to onSuccess or onFailure. When onResponse is called on the main looper thread, it starts a new
 * thread that re-enters onResponse. There, both the HTTP status and the body's own success flag
 * decide which hook runs.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.os.Looper;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AsyncCallback implements Callback<UnifiedBackendRequest.StrictResponse> {
    private void onResponseOnBackground(@NonNull Call<UnifiedBackendRequest.StrictResponse> call, @NonNull Response<UnifiedBackendRequest.StrictResponse> response) {
        this.onResponse(call, response);
    }

    @Override
    public void onResponse(@NonNull Call<UnifiedBackendRequest.StrictResponse> call, @NonNull Response<UnifiedBackendRequest.StrictResponse> response) {
        // Because of this check, onSuccess and onFailure below only ever run on a worker thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(() -> onResponseOnBackground(call, response)).start();
        } else {
            // Success needs both an HTTP 2xx status and a positive backend flag; either failing
            // routes to onFailure.
            if (response.isSuccessful() && response.body().isSuccessful()) {
                this.onSuccess(response.body());
            } else {
                this.onFailure(response);
            }
        }
    }

    /**
     * Receives the parsed body of a fully successful call.
     */
    protected abstract void onSuccess(UnifiedBackendRequest.StrictResponse finalResponse);

    /**
     * Callback for unsuccessful calls to the backend.
     * Allows to handle the caught error themselves.
     */
    protected abstract void onFailure(Response<UnifiedBackendRequest.StrictResponse> response);
}
