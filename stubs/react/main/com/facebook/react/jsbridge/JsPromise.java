// Part of the stand-in for React Native (react-android is not served here): the promise a
// JavaScript call receives. Only the first resolve or reject counts, as in React Native.
package com.facebook.react.jsbridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsPromise implements Promise {
    private static final String DEFAULT_CODE = "EUNSPECIFIED";
    private static final String DEFAULT_MESSAGE = "Error not specified.";

    private final String call;
    private final JsBridge.Listener listener;
    private boolean settled;
    private boolean resolved;
    private String json;

    JsPromise(String call, JsBridge.Listener listener) {
        this.call = call;
        this.listener = listener;
    }

    /** Marks the promise settled; false if it already was. */
    private synchronized boolean settle(boolean resolved, String json) {
        if (settled) return false;
        settled = true;
        this.resolved = resolved;
        this.json = json;
        return true;
    }

    /** Throws, as React Native does, for a value JavaScript cannot receive. */
    @Override
    public void resolve(Object value) {
        String text = JsBridge.toJson(value);
        if (settle(true, text)) listener.onResolve(call, text);
    }

    private void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code != null ? code : DEFAULT_CODE);
            error.put("message", message != null ? message
                    : throwable != null && throwable.getMessage() != null ? throwable.getMessage() : DEFAULT_MESSAGE);
            if (userInfo != null) error.put("userInfo", new JSONObject(JsBridge.toJson(userInfo)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String text = error.toString();
        if (settle(false, text)) listener.onReject(call, text, throwable);
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    /** The resolved value, or the rejection's {code, message[, userInfo]}, as JSON; null while pending. */
    public synchronized String getJson() {
        return json;
    }
}
