/*
 * Turns map long presses into events for the React side. The constructor registers for LONG_PRESS,
 * and each press made outside routing is converted from screen to geographic coordinates and sent
 * with the current floor.
 */
package com.bririrex.components;

import android.content.Context;

import com.dratetro.base.data.Event;
import com.facebook.react.bridge.WritableNativeMap;
import com.bririrex.MapviewManager;

import java.lang.ref.WeakReference;

import net.mischneider.MSREventBridgeModule;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureObserver;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class LongPressController implements GestureObserver {

  final private Context context;
  final private WeakReference<MapviewManager> mapviewRef;

  public LongPressController(Context context, WeakReference<MapviewManager> mapviewRef) {
    this.context = context;
    this.mapviewRef = mapviewRef;
    this.observeLongPress(mapviewRef.get().mapView.map());
  }

  private void observeLongPress(Map map) {
    try {
      map.registerGestureObserver(this, Gesture.LONG_PRESS);
    } catch (Exception e) {
      e.toString();
    }
  }

  @Override
  public boolean handleGesture(Gesture gesture, MotionEvent motionEvent) {
    // While routing is active, long presses are ignored and passed on.
    if (mapviewRef.get().isRoutingActive()) {
      return false;
    }

    WritableNativeMap writableMap = new WritableNativeMap();

    // Converts the touch's screen pixels to a latitude and longitude through the current viewport.
    GeoPoint geoPoint = mapviewRef.get().mapView.map().viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());

    writableMap.putDouble("latitude", geoPoint.lat);
    writableMap.putDouble("longitude", geoPoint.lon);
    writableMap.putInt("floor", mapviewRef.get().getFloor());

    MSREventBridgeModule.emitEventContextReadonly(context, Event.Key.MAP_LONGPRESS.getKey(), writableMap);

    // Returns false, so other observers still receive the long press.
    return false;
  }

  @Override
  public int compareTo(Layer layer) {
    // Compares the layer's z index with zero: index 3 gives 1, index 0 gives 0, and index -2 gives
    // -1.
    return Integer.compare(layer.getzIndex(), 0);
  }
}
