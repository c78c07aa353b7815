// Stand-in for React Native's com.facebook.react.bridge.NoSuchKeyException (react-android is not
// served here).
package com.facebook.react.bridge;

/** Thrown by a ReadableMap getter for a key the map does not hold. */
public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String name) {
        super(name);
    }
}
