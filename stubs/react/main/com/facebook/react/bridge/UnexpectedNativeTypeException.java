// Stand-in for React Native's com.facebook.react.bridge.UnexpectedNativeTypeException (react-android
// is not served here).
package com.facebook.react.bridge;

/** Thrown by a getter whose value has another type than the one asked for. */
public class UnexpectedNativeTypeException extends RuntimeException {
    public UnexpectedNativeTypeException(String message) {
        super(message);
    }
}
