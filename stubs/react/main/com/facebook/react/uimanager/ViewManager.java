// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (react-android is not served
// here). Props are set through the @ReactProp setters of the subclass
// (see com.facebook.react.jsbridge.JsBridge).
package com.facebook.react.uimanager;

import android.view.View;

/** Creates and drops the native views of one JavaScript component, named by {@link #getName()}. */
public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Called when JavaScript unmounts a view of this manager. */
    public void onDropViewInstance(T view) {
    }
}
