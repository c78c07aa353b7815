/*
 * Immutable holder pairing a success flag with a response payload of any type; only code in the
 * same package can construct it.
 */
package com.dratetro.app.android.dratetro.core.data.model;

import androidx.annotation.Keep;

@Keep
public class JsonResponse<T> {
    private final T response;
    private final boolean success;

    JsonResponse(boolean success, T response) {
        this.success = success;
        this.response = response;
    }

    public T getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // The payload's own text is returned; a null payload gives a fixed placeholder instead of
        // throwing.
        return response != null ? response.toString() : "Response: null";
    }
}
