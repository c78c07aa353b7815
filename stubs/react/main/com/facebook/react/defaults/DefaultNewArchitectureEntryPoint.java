// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
// (react-android is not served here). The new architecture is not loaded, so both flags are off.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = false;
    public static final boolean concurrentReactEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
