/*
 * Maps gestures on room geometries to room events for the React side. Callers fill a
 * geometry-to-room table. A tap or long press looks the geometry up; on a hit it emits ROOM_TAPPED
 * with room id, tag and showMarker true and consumes the gesture, and on a miss it passes the
 * gesture on.
 */
package com.bririrex.components;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

import net.mischneider.MSREventBridgeModule;

import org.locationtech.jts.geom.Geometry;
import org.oscim.layers.marker.ItemizedLayer;

public class RoomGestureRecognizer implements ItemizedLayer.OnItemGestureListener<Geometry> {
  private final ReactContext reactContext;
  /**
   * Keyed by the tapped Geometry, so a hit depends on Geometry's equals and hashCode matching the
   * stored key.
   */
  private Map<Geometry, Frontend.RoomOverlay> geometryRoomMap;
  private String lastRoomTag;

  public RoomGestureRecognizer(ReactContext reactContext) {
    this.reactContext = reactContext;
    this.geometryRoomMap = new HashMap<>();
  }

  public void addGeometryRoomMapEntry(Geometry geo, Frontend.RoomOverlay overlay) {
    geometryRoomMap.put(geo, overlay);
  }

  /**
   * After clearing, every tap misses until new entries are added.
   */
  public void clearGeometryRoomMap() {
    geometryRoomMap.clear();
  }

  @Override
  public boolean onItemHover(int i, Geometry geometry) {
      // Every hover is consumed.
      return true;
  }

  @Override
  public boolean onItemLongPress(int i, Geometry geometry) {
    // Builds the same event as a single tap.
    WritableMap writableMap = new WritableNativeMap();

    Frontend.RoomOverlay roomOverlay = this.geometryRoomMap.get(geometry);
    if (roomOverlay != null) {
      writableMap.putString("roomId", roomOverlay.getRoomID());
      writableMap.putString("roomTag", roomOverlay.getTag());
      writableMap.putBoolean("showMarker", true);

      MSREventBridgeModule.emitEventContext(reactContext, "ROOM_TAPPED", writableMap);

      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onItemSingleTapUp(int i, Geometry geometry) {
    WritableMap writableMap = new WritableNativeMap();

    Frontend.RoomOverlay roomOverlay = this.geometryRoomMap.get(geometry);

    if (roomOverlay != null) {
      lastRoomTag = roomOverlay.getTag();
      writableMap.putString("roomId", roomOverlay.getRoomID());
      writableMap.putString("roomTag", roomOverlay.getTag());
      writableMap.putBoolean("showMarker", true);

      MSREventBridgeModule.emitEventContext(reactContext, "ROOM_TAPPED", writableMap);

      return true;
    } else {
      return false;
    }
  }
}
