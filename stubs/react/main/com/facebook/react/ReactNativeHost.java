// Stand-in for React Native's com.facebook.react.ReactNativeHost (react-android is not served here).
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's React instance, built from the packages it lists. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** The instance is created on first use, with the packages of {@link #getPackages()}. */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return reactInstanceManager != null;
    }

    protected final Application getApplication() {
        return application;
    }

    protected abstract List<ReactPackage> getPackages();
}
