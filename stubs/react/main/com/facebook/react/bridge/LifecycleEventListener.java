// Stand-in for React Native's com.facebook.react.bridge.LifecycleEventListener (react-android is not
// served here).
package com.facebook.react.bridge;

/** Told when the host Activity of a React context resumes, pauses or is destroyed. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
