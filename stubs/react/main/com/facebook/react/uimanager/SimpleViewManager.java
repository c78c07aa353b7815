// Stand-in for React Native's com.facebook.react.uimanager.SimpleViewManager (react-android is not
// served here).
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views need no layout of their own (there is no layout here at all). */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
