// Stand-in for React Native's com.facebook.react.defaults.DefaultReactActivityDelegate
// (react-android is not served here). The new architecture has no counterpart here, so its flags
// change nothing.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName,
                                        boolean fabricEnabled, boolean concurrentReactEnabled) {
        super(activity, mainComponentName);
    }
}
