// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (react-android is not served
// here). As in React Native, getters throw NoSuchKeyException for absent keys and
// UnexpectedNativeTypeException for values of another type.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** Nested maps become HashMaps, arrays ArrayLists, numbers Doubles. */
    HashMap<String, Object> toHashMap();
}
