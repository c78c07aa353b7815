// Stand-in for React Native's com.facebook.react.ReactApplication (react-android is not served here).
package com.facebook.react;

/** Implemented by the Application that hosts React Native. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
