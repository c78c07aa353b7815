/*
 * Shows or hides the soft keyboard for an activity's focused view, and keeps a content view clear
 * of the keyboard by growing its bottom padding. Each instance builds a layout listener from the
 * window's decor view and the content view. That listener reacts only between enable(), which adds
 * it to the decor view's tree observer, and disable(), which removes it.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

public class KeyboardUtil {
    private final View decorView;
    private final GlobalLayoutListener layoutListener;

    public KeyboardUtil(Activity activity, View contentView) {
        decorView = activity.getWindow().getDecorView();
        layoutListener = new GlobalLayoutListener(decorView, contentView);
    }

    public static void hideKeyboard(@NonNull Activity activity) {
        // Both helpers do nothing when no view in the activity has focus, because the focused view
        // supplies the window token or the target view.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(@NonNull Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }

    public void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private static class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View rootView;
        private View paddedView;
        /**
         * Left, top, right and bottom padding captured at construction; padding set on the view
         * later by other code is replaced whenever the listener resets it.
         */
        private int paddings[] = new int[4];

        /*
            rootView is the view whose visible display frame is measured
            paddedView is the view whose padding will be modified with keyboard input
         */
        private GlobalLayoutListener(View rootView, View paddedView){
            this.rootView = rootView;
            this.paddedView = paddedView;

            /* store padding so we can restore it later */
            paddings[0] = paddedView.getPaddingLeft();
            paddings[1] = paddedView.getPaddingTop();
            paddings[2] = paddedView.getPaddingRight();
            paddings[3] = paddedView.getPaddingBottom();
        }

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics dm = rootView.getContext().getResources().getDisplayMetrics();
            // The visible frame's bottom moves up when the keyboard covers the window, so the
            // difference is the covered height; for example, 2000 display pixels with a frame
            // bottom of 1200 gives 800, and the bottom padding becomes the saved bottom plus 800.
            int heightDiff = dm.heightPixels - r.bottom;
            if (heightDiff != 0) {
                if(paddedView.getPaddingBottom() != heightDiff){
                    paddedView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3] + heightDiff);
                }
            }
            else{
                // No covered area, so the saved padding is restored.
                if(paddedView.getPaddingBottom() != 0){
                    paddedView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
                }
            }
        }
    }
}
