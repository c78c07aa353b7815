// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray (react-android is not
// served here): numbers are held as doubles, as JavaScript holds them.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public synchronized ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>(values.size());
        for (Object value : values) list.add(WritableNativeMap.plain(value));
        return list;
    }

    private synchronized void push(Object value) {
        values.add(value);
    }

    @Override
    public void pushNull() {
        push(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        push(value);
    }

    @Override
    public void pushDouble(double value) {
        push(value);
    }

    @Override
    public void pushInt(int value) {
        push((double) value);
    }

    @Override
    public void pushString(String value) {
        push(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        // React Native accepts only a WritableNativeMap here; this stub takes any ReadableMap and
        // keeps the object itself, so later changes to that map still show in this array.
        push(map);
    }

    @Override
    public void pushArray(ReadableArray array) {
        push(array);
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
