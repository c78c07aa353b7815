// Stand-in for the forked VTM library (org.oscim.android.MapView, vtm-android): the map's Android
// view. A plain View (no GL surface): it sizes the viewport, turns touches into the map's gestures
// (tap, double tap, long press, press, move and pinch zoom; hover as the fork's Hover/HoverOut),
// moves and zooms the map, and runs the map through the host's lifecycle. The fork's
// requestScreenshot hands back a bitmap of the view, which shows the map background only, since
// nothing is drawn.
package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.backend.CanvasAdapter;
import org.oscim.event.Gesture;
import org.oscim.layers.MapEventLayer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;

public class MapView extends View {

    /** Fork: receives the screenshot. */
    public interface ScreenshotCallback {
        void onScreenshot(AndroidBitmap bitmap);
    }

    protected final AndroidMap mMap;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mHovering;
    private AndroidMotionEvent mLastTouch;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        AndroidGraphics.init();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        CanvasAdapter.dpi = metrics.scaledDensity * CanvasAdapter.DEFAULT_DPI;
        mMap = new AndroidMap(this);
        mMap.viewport().setViewSize(metrics.widthPixels, metrics.heightPixels);
        mGestureDetector = new GestureDetector(context, new Gestures());
        mScaleDetector = new ScaleGestureDetector(context, new Scales());
        setClickable(true);
        setLongClickable(true);
    }

    public Map map() {
        return mMap;
    }

    public void onResume() {
        mMap.pause(false);
    }

    public void onPause() {
        mMap.pause(true);
    }

    public void onDestroy() {
        mMap.pause(true);
        // post and postDelayed on this view go through the map's handler, so this call also drops
        // any runnables handed to the view that have not yet run.
        mMap.removeCallbacks();
        mMap.destroy();
    }

    /** Posts a bitmap of the view's size, filled with the map background, to the callback. */
    public void requestScreenshot(ScreenshotCallback callback) {
        mMap.post(() -> {
            int w = Math.max(1, mMap.getWidth()), h = Math.max(1, mMap.getHeight());
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            IRenderTheme theme = mMap.getBaseMap() != null ? mMap.getBaseMap().getTheme() : null;
            bitmap.eraseColor(theme != null ? theme.getMapBackground() : 0xffffffff);
            callback.onScreenshot(new AndroidBitmap(bitmap));
        });
    }

    /**
     * Runs on the main looper as an attached view's posts do, also while the view is not attached
     * to a window (a detached View would hold them until it is).
     */
    @Override
    public boolean post(Runnable action) {
        return mMap.post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return mMap.postDelayed(action, delayMillis);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mMap.viewport().setViewSize(w, h);
            mMap.updateMap(true);
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        mLastTouch = new AndroidMotionEvent(event);
        mMap.input.fire(null, mLastTouch);
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onHoverEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        if (action == android.view.MotionEvent.ACTION_HOVER_EXIT) {
            mHovering = false;
            return mMap.handleGesture(Gesture.HOVER_OUT, new AndroidMotionEvent(event));
        }
        mHovering = true;
        return mMap.handleGesture(Gesture.HOVER, new AndroidMotionEvent(event));
    }

    public boolean isHovering() {
        return mHovering;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(android.view.MotionEvent e) {
            mMap.handleGesture(Gesture.PRESS, new AndroidMotionEvent(e));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
            return mMap.handleGesture(Gesture.TAP, new AndroidMotionEvent(e));
        }

        @Override
        public boolean onDoubleTap(android.view.MotionEvent e) {
            if (mMap.handleGesture(Gesture.DOUBLE_TAP, new AndroidMotionEvent(e))) return true;
            if (!mMap.getEventLayer().zoomEnabled()) return false;
            org.oscim.core.MapPosition pos = mMap.getMapPosition();
            pos.setScale(pos.scale * 2);
            mMap.animator().animateTo(pos);
            return true;
        }

        @Override
        public void onLongPress(android.view.MotionEvent e) {
            mMap.handleGesture(Gesture.LONG_PRESS, new AndroidMotionEvent(e));
        }

        @Override
        public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float dx, float dy) {
            if (mMap.handleGesture(Gesture.MOVE, new AndroidMotionEvent(e2))) return true;
            if (!mMap.getEventLayer().moveEnabled()) return false;
            mMap.animator().cancel();
            mMap.viewport().moveMap(-dx, -dy);
            mMap.events.fire(Map.MOVE_EVENT, mMap.getMapPosition());
            mMap.updateMap(true);
            return true;
        }
    }

    private class Scales extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            MapEventLayer events = mMap.getEventLayer();
            if (!events.zoomEnabled()) return false;
            mMap.handleGesture(Gesture.ZOOM, mLastTouch);
            float px = 0, py = 0;
            if (!events.getFixOnCenter()) {
                px = detector.getFocusX() - mMap.getWidth() / 2f;
                py = detector.getFocusY() - mMap.getHeight() / 2f;
            }
            if (mMap.viewport().scaleMap(detector.getScaleFactor(), px, py)) {
                mMap.events.fire(Map.SCALE_EVENT, mMap.getMapPosition());
                mMap.updateMap(true);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mMap.handleGesture(Gesture.ZOOMEND, mLastTouch);
        }
    }
}
