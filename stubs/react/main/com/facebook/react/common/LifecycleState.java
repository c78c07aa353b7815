// Stand-in for React Native's com.facebook.react.common.LifecycleState (react-android is not served
// here).
package com.facebook.react.common;

/** Where the host Activity of a React context is in its lifecycle. */
public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
