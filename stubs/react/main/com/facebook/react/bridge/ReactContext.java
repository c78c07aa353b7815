// Stand-in for React Native's com.facebook.react.bridge.ReactContext (react-android is not served
// here): holds the current Activity, tells lifecycle listeners about it, and hands device events to
// the JavaScript side that com.facebook.react.jsbridge.JsBridge attaches.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    /** Not in React Native: the JavaScript side, which receives device events. */
    public interface JavaScriptSide {
        void receiveDeviceEvent(String eventName, Object data);
    }

    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
    private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
    private volatile WeakReference<Activity> currentActivity;
    private volatile JavaScriptSide javaScript;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> activity = currentActivity;
        return activity == null ? null : activity.get();
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    /** A listener added while the host is resumed is told so at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
        if (lifecycleState == LifecycleState.RESUMED) listener.onHostResume();
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        lifecycleState = LifecycleState.RESUMED;
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostResume();
    }

    public void onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME;
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        lifecycleState = LifecycleState.BEFORE_CREATE;
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostDestroy();
        currentActivity = null;
    }

    /** Not in React Native: connects the JavaScript side (null disconnects it). */
    public void attachJavaScript(JavaScriptSide javaScript) {
        this.javaScript = javaScript;
    }

    public boolean hasActiveReactInstance() {
        return javaScript != null;
    }

    /** Sends an event to JavaScript; without a JavaScript side it is dropped. */
    public void emitDeviceEvent(String eventName, Object data) {
        JavaScriptSide js = javaScript;
        if (js == null) Log.w("ReactContext", "No JavaScript attached, dropping event " + eventName);
        else js.receiveDeviceEvent(eventName, data);
    }
}
