// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android is not served
// here).
package com.facebook.react.bridge;

/** A native module; JavaScript reaches it under {@link #getName()}. */
public interface NativeModule {
    String getName();

    /** Called once after all modules of the context were created. */
    void initialize();
}
