// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (react-android is not
// served here): keeps its entries in insertion order; numbers are held as doubles, as JavaScript
// holds them.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    /** The kind of value in JavaScript's terms, for error messages. */
    static String kind(Object value) {
        if (value == null) return "Null";
        if (value instanceof Double) return "Number";
        if (value instanceof ReadableMap) return "Map";
        if (value instanceof ReadableArray) return "Array";
        return value.getClass().getSimpleName();
    }

    private synchronized Object value(String name) {
        if (!values.containsKey(name)) throw new NoSuchKeyException(name);
        return values.get(name);
    }

    private <T> T typed(String name, Class<T> type, boolean nullable) {
        Object value = value(name);
        if ((value == null && nullable) || type.isInstance(value)) return type.cast(value);
        throw new UnexpectedNativeTypeException("Value for " + name + " cannot be cast from " + kind(value)
                + " to " + type.getSimpleName());
    }

    @Override
    public synchronized boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return typed(name, String.class, true);
    }

    @Override
    public int getInt(String name) {
        return typed(name, Double.class, false).intValue();
    }

    @Override
    public double getDouble(String name) {
        return typed(name, Double.class, false);
    }

    @Override
    public boolean getBoolean(String name) {
        return typed(name, Boolean.class, false);
    }

    @Override
    public ReadableMap getMap(String name) {
        return typed(name, ReadableMap.class, true);
    }

    @Override
    public ReadableArray getArray(String name) {
        return typed(name, ReadableArray.class, true);
    }

    @Override
    public synchronized ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public synchronized HashMap<String, Object> toHashMap() {
        // React Native returns a plain HashMap here, in no set order; this stub returns a
        // LinkedHashMap in insertion order, nested maps included.
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) map.put(entry.getKey(), plain(entry.getValue()));
        return map;
    }

    /** Nested maps and arrays as plain Java collections. */
    static Object plain(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    private synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        // React Native accepts only a WritableNativeMap here; this stub takes any ReadableMap and
        // keeps the object itself, so later changes to it still show in this map.
        put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
