// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-android is not served
// here). There is no JavaScript engine: the React context is created at once, and the native modules
// are created when the JavaScript side (com.facebook.react.jsbridge.JsBridge) attaches to it.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

/** Owns the React context and forwards the host Activity's lifecycle to it. */
public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    /** Creates the React context if there is none yet (synchronously here). */
    public synchronized void createReactContextInBackground() {
        if (currentReactContext == null) currentReactContext = new ReactApplicationContext(application);
    }

    public synchronized ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        createReactContextInBackground();
        getCurrentReactContext().onHostResume(activity);
    }

    /** Only the Activity the context holds pauses or destroys it. */
    public void onHostPause(Activity activity) {
        ReactContext context = getCurrentReactContext();
        if (context != null && context.getCurrentActivity() == activity) context.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        ReactContext context = getCurrentReactContext();
        if (context != null && context.getCurrentActivity() == activity) context.onHostDestroy();
    }
}
