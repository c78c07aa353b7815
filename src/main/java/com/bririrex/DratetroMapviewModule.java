/*
 * Passes JavaScript calls to a MapviewManager and turns ReadableMap entries named latitude,
 * longitude and floor into Location, LatLong or GeoPoint values. Calls that need a live map go
 * through executeWhenReady, which runs them at once if the manager's mapView and its map() are
 * non-null. Otherwise it queues them until the manager invokes the onMapReady hook set in the
 * constructor. Other calls, such as moveTo, updateLocationMarker and showMarker, reach the manager
 * straight away, whatever the map's state. isReady reports the same readiness test to JavaScript
 * through a promise.
 */
package com.bririrex;

import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.base.data.Location;
import com.dratetro.cps.helper.LatLong;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import timber.log.Timber;

/**
 * Exposed to JavaScript under the name returned by getName, "DratetroMapview", not the annotation's
 * "DratetroMapviewModule". Most calls go straight to the shared MapviewManager.
 */
@ReactModule(name = "DratetroMapviewModule")
public class DratetroMapviewModule extends ReactContextBaseJavaModule {

    /**
     * Comes from the constructor; DratetroMapviewPackage passes the instance it keeps in a static
     * field, which is also its registered view manager.
     */
    private final MapviewManager mapviewManager;
    /**
     * Holds work requested before the map existed. Only centerPosition, setPosition,
     * initializeUserLocation, addDefaultMarker, setTilt, setRotation and setRotationAndTilt put
     * work here.
     */
    private final List<ADratetroLifecycleController.Callback> delayedCallbacks = new ArrayList<>();

    public DratetroMapviewModule(ReactApplicationContext reactContext,
                                MapviewManager mapviewManager) {
        super(reactContext);
        this.mapviewManager = mapviewManager;
        // The queued work runs once the manager has made its map view.
        mapviewManager.onMapReady = () -> {
            // Callbacks run in the order they were queued.
            for (ADratetroLifecycleController.Callback callback : delayedCallbacks) {
                callback.invoke();
            }
            // Emptying the list after the loop keeps a later onMapReady call from running the same
            // work again.
            delayedCallbacks.clear();
        };
    }

    /**
     * Readiness is checked only at call time; queued work runs when onMapReady fires, without a
     * second check.
     */
    private void executeWhenReady(ADratetroLifecycleController.Callback runnable) {
        if (isReady()) {
            runnable.invoke();
        } else {
            delayedCallbacks.add(runnable);
        }
    }

    @Override
    public String getName() {
        return "DratetroMapview";
    }

    @ReactMethod
    public void moveTo(ReadableMap coordinates, boolean zoom) {
        // Unlike setPosition and addDefaultMarker, moveTo makes no key check and does not wait for
        // the map.
        mapviewManager.setUserDidMoveTheMap(true);
        mapviewManager.moveTo(new LatLong(coordinates.getDouble("latitude"),
                coordinates.getDouble("longitude")), coordinates.getInt("floor"), zoom);
    }

    @ReactMethod
    public void setPivot(float x, float y) {
        mapviewManager.setPivot(x, y);
    }

    @ReactMethod
    public void centerPosition() {
        // The method reference is bound to this manager now but calls centerCurrentPosition only
        // when the map is ready.
        executeWhenReady(mapviewManager::centerCurrentPosition);
    }

    @ReactMethod
    public void setPosition(ReadableMap position, boolean enableAutoComplete) {
        // Input lacking any of the three keys is dropped without logging, and nothing is queued
        // for it.
        if (position == null || !position.hasKey("latitude") || !position.hasKey("longitude") || !position.hasKey("floor")) {
            return;
        }
        // The ReadableMap is captured and read only when the callback runs, which may be after the
        // map appears.
        executeWhenReady(() -> {
            Timber.i("Setting map position to %s", position);
            Location dratetroPos = new Location(position.getDouble("latitude"), position.getDouble("longitude"), position.getInt("floor"));
            mapviewManager.setPosition(dratetroPos, enableAutoComplete);
        });
    }

    /**
     * resume, pause and destroy pass lifecycle events to the manager directly, with no readiness
     * wait.
     */
    @ReactMethod
    public void resume() {
        mapviewManager.onHostResume();
    }

    @ReactMethod
    public void pause() {
        mapviewManager.onHostPause();
    }

    @ReactMethod
    public void destroy() {
        mapviewManager.onHostDestroy();
    }

    @ReactMethod
    public void setRoomColor(String roomId, String hexColor) {
        mapviewManager.setRoomColor(roomId, hexColor);
    }

    @ReactMethod
    public void initializeUserLocation(ReadableMap user) {
        executeWhenReady(() -> {
            // The Location is built only to obtain the floor; the LatLong reads the same latitude
            // and longitude keys again, and both calls get the same floor.
            Location dratetroUser = new Location(user.getDouble("latitude"), user.getDouble("longitude"), user.getInt("floor"));
            mapviewManager.setFloor(dratetroUser.getFloor());
            mapviewManager.initUserLocation(new LatLong(user.getDouble("latitude"), user.getDouble("longitude")), dratetroUser.getFloor());
        });
    }

    @ReactMethod
    public void updateLocationMarker(ReadableMap position) {
        // Calls the same manager method as addDefaultMarker but neither checks keys nor waits for
        // the map.
        mapviewManager.addMarkerToDefaultLayer(new GeoPoint(position.getDouble("latitude"),
                        position.getDouble("longitude")),
                position.getInt("floor"));
    }

    @ReactMethod
    public void addDefaultMarker(ReadableMap position) {
        if (position == null || !position.hasKey("latitude") || !position.hasKey("longitude") || !position.hasKey("floor")) {
            return;
        }
        executeWhenReady(() -> {
            Location dratetroPos = new Location(position.getDouble("latitude"), position.getDouble("longitude"), position.getInt("floor"));
            // Latitude, longitude and floor are read back from the Location built above.
            mapviewManager.addMarkerToDefaultLayer(new GeoPoint(dratetroPos.getLatitude(),
                            dratetroPos.getLongitude()),
                    dratetroPos.getFloor());
        });
    }

    @ReactMethod
    public void removeDefaultMarker() {
        mapviewManager.removeDefaultLocationMarker();
    }

    @ReactMethod
    public void getPosition(Promise promise) {
        // The promise is handed on, so the manager decides when and how it settles.
        mapviewManager.getPosition(promise);
    }

    @ReactMethod
    public void requestScreenshot(Promise promise) {
        mapviewManager.requestScreenshot(promise);
    }

    @ReactMethod
    public void isReady(Promise promise) {
        // Never resolves false: a map that is not ready is reported by rejection, so callers must
        // catch it.
        if (isReady()) {
            promise.resolve(true);
        } else {
            promise.reject(new Exception("Mapview not ready yet"));
        }
    }

    private boolean isReady() {
        // A view whose map() is still null counts as not ready.
        MapView embed2DMapView = mapviewManager.mapView;
        return embed2DMapView != null && embed2DMapView.map() != null;
    }

    @ReactMethod
    public void limitToLocalBounds(boolean limit) {
        mapviewManager.limitToLocalBounds(limit);
    }

    @ReactMethod
    public void updateRouting() {
        mapviewManager.updateRouting();
    }

    @ReactMethod
    public void updateMarker(String markerID) {
        mapviewManager.updateMarker(markerID);
    }

    @ReactMethod
    public void showMarker(ReadableMap position, String icon, String markerName, String markerDescription) {
        // The icon name gets an "ic_" prefix, so "cafe" is passed on as "ic_cafe".
        mapviewManager.showMarker(new Location(position.getDouble("latitude"),
                        position.getDouble("longitude"),
                        position.getInt("floor")), "ic_" + icon, markerName, markerDescription);
    }

    @ReactMethod
    public void setTilt(float tilt) {
        executeWhenReady(() -> mapviewManager.setTilt(tilt));
    }

    @ReactMethod
    public void setRotation(float angle) {
        executeWhenReady(() -> mapviewManager.setRotation(angle));
    }

    /**
     * The current position is copied so that only bearing and tilt change, while center and zoom
     * are kept. The change waits until mapView and map() are non-null.
     */
    @ReactMethod
    public void setRotationAndTilt(float rotation, float tilt) {
        executeWhenReady(() -> {
            MapPosition mapPosition = new MapPosition();
            // Reads mapView.map() with no null check, relying on executeWhenReady; queued work
            // copies the position current at onMapReady time, not at the JavaScript call.
            mapPosition.copy(mapviewManager.mapView.map().getMapPosition());
            mapPosition.setBearing(rotation);
            mapPosition.setTilt(tilt);
            // The new position is handed to the manager's animateNewMapPosition rather than set on
            // the map here.
            mapviewManager.animateNewMapPosition(mapPosition);
        });
    }

    /**
     * This and the methods after it forward at once, without waiting for the map.
     */
    @ReactMethod
    public void lockRotation(boolean lockRotation) {
        mapviewManager.lockRotation(lockRotation);
    }

    @ReactMethod
    public void unhighlightMarker() {
        mapviewManager.unhighlightMarker();
    }

    @ReactMethod
    public void highlightMarker(String id) {
        mapviewManager.highlightMarker(id);
    }

    @ReactMethod
    public void filterPOIsByCategory(String category) {
        mapviewManager.filterPOIsByCategory(category);
    }

}
