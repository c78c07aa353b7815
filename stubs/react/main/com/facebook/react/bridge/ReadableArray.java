// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (react-android is not served
// here).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    /** Nested maps become HashMaps, arrays ArrayLists, numbers Doubles. */
    ArrayList<Object> toArrayList();
}
