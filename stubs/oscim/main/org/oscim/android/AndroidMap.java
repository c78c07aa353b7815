// Stand-in for the forked VTM library (org.oscim.android.AndroidMap, vtm-android): the map of a
// MapView; its frames and tasks run on Android's main looper.
package org.oscim.android;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.oscim.map.Map;

public class AndroidMap extends Map {
    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AndroidMap(MapView mapView) {
        super();
        mMapView = mapView;
    }

    @Override
    public int getWidth() {
        return (int) viewport().getWidth();
    }

    @Override
    public int getHeight() {
        return (int) viewport().getHeight();
    }

    @Override
    public int getScreenWidth() {
        DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    @Override
    public boolean post(Runnable action) {
        return mHandler.post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delay) {
        return mHandler.postDelayed(action, delay);
    }

    /** Drops frames and tasks not yet run. */
    void removeCallbacks() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
