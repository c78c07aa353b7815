// Stand-in for React Native's com.facebook.react.bridge.Promise (react-android is not served here).
package com.facebook.react.bridge;

/** The JavaScript promise of a native method call; only the first resolve or reject counts. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);

    void reject(String code, WritableMap userInfo);
}
