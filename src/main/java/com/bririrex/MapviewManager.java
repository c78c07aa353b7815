/*
 * Builds and drives an indoor map view for a React Native screen on top of the VTM map library. It
 * stacks an online outdoor base map, one vector layer per building floor read from cached map
 * files, room polygons, POI markers, route paths and the user's location. createViewInstance sets
 * up the manager and calls init, which builds the fixed layers and loads floor 0. loadMap(int)
 * clears the old floor and asks for favourites, then POIs, then rooms;
 * poisAndRoomsMapImageCallback waits for all of them before moving the collected markers in
 * deferredMarker into poiLayer. Floor changes, routing and location sharing come in as
 * event-bridge messages through onEvent. Map rotation, taps, floor requests and MAP_COMPLETE go
 * back out through MSREventBridgeModule.
 */
package com.bririrex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.base.simplification.Databases;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.DestinationsListProvider;
import com.dratetro.app.android.dratetro.core.GuideContentProvider;
import com.dratetro.app.android.dratetro.core.ImageProvider;
import com.dratetro.app.android.dratetro.core.LocationProvider;
import com.dratetro.app.android.dratetro.core.Navigator;
import com.dratetro.app.android.dratetro.core.PoiListProvider;
import com.dratetro.app.android.dratetro.core.RoomProvider;
import com.dratetro.app.android.dratetro.core.RouteEngine;
import com.dratetro.app.android.dratetro.core.ShareProvider;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.utils.DisposingSimpleObserver;
import com.dratetro.app.android.dratetro.core.utils.DisposingSimpleSingleObserver;
import com.dratetro.app.android.dratetro.core.utils.Images;
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver;
import com.dratetro.base.data.Image;
import com.dratetro.base.data.Location;
import com.dratetro.base.data.MapBoundingBox;
import com.dratetro.base.data.UserPosition;
import com.dratetro.base.data.Waypoint;
import com.dratetro.base.routing.IRouteNode;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.routing.GeodeticUtils;
import com.dratetro.routing.MapDataProvider;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.common.base.Preconditions;
import com.bririrex.components.AnimationOberver;
import com.bririrex.components.LongPressController;
import com.bririrex.components.POIGestureRecognizer;
import com.bririrex.components.RoomGestureRecognizer;
import com.bririrex.components.TouchableVTMMarker;
import com.bririrex.components.TransientPoiLayer;
import com.bririrex.components.UserLocationController;
import com.bririrex.components.VTMMarker;
import com.bririrex.components.ZoomdependentClusteredItemizedLayer;
import com.bririrex.interfaces.MarkerState;
import com.bririrex.interfaces.RoomImageLoaded;
import com.bririrex.util.DestinationUtils;
import com.bririrex.util.MapImageSurrogate;
import com.bririrex.util.TicketTouchEmitter;
import com.bririrex.util.VTMMarkerFilter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.mischneider.MSREventBridgeEventReceiver;
import net.mischneider.MSREventBridgeModule;
import net.mischneider.MSREventBridgeReceiverCallback;

import org.jetbrains.annotations.NotNull;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.drawables.LocalDrawable;
import org.oscim.event.Event;
import org.oscim.event.eventInterfaces.VTMMapPositionInterface;
import org.oscim.layers.GlobalLabelLayer;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.layers.tile.building.JtsBuildingLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.local.LocalVectorTileLayer;
import org.oscim.layers.vector.local.LocalVectorTileSource;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.VtmExternalThemes;
import org.oscim.theme.VtmThemes;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.oscim.utils.Parameters;
import org.oscim.utils.Utils;

import timber.log.Timber;

/**
 * One manager holds at most one MapView at a time: createViewInstance drops the state of an
 * earlier view before it builds a new one. The layers, the route state and the shown floor are all
 * fields here, so every handler below works on the same map.
 */
public class MapviewManager extends SimpleViewManager<MapView> implements MSREventBridgeEventReceiver,
        VTMMapPositionInterface, Map.UpdateListener, LifecycleEventListener, MapDataProvider {

    public static final boolean ICON_CROP_CIRCLE = false;
    /**
     * Static, so every manager shares it. loadDefaultIconSize overwrites it from the current
     * building's feature table each time init runs, and sets it back to 30 when the building has
     * no entry.
     */
    public static    int         DEFAULT_ICON_SIZE = 30;

    private final boolean                                                       USE_CACHE                           = true;
    /**
     * Set only by the first successful map-file load in loadMap(String). The no-argument
     * isInsideIndoorMapBounds returns false while it is null. getMapBoundingBox and the Location
     * overload of isInsideIndoorMapBounds read it without a null check, so they need that first
     * load to have happened.
     */
    private       MapInfo                                                       mapInfo;
    private       Layer                                                         surroundingLabelLayer               = null;
    private       OSciMap4TileSource                                            surroundingTileSource               = null;
    /**
     * The floor layer being shown. On floor 0 it can be the same object as dratetroBaseMap, which
     * is why the removal code compares the two before it removes anything.
     */
    private       VectorTileLayer                                               dratetroMap                          = null;
    /**
     * The ground-floor layer. It is kept across floor switches: loadMap(String) only marks it
     * inactive while another floor is shown, and loadMap(int) makes it active again when floor 0
     * comes back.
     */
    private       VectorTileLayer                                               dratetroBaseMap                      = null;
    private       LabelLayer                                                    dratetroLabelLayer                   = null;
    private       BuildingLayer                                                 dratetroBuildings                    = null;
    /**
     * Created once by addPoiLayer and kept across floor switches. clearCurrentDratetroMapLayers
     * only empties its items, and poisAndRoomsMapImageCallback fills it again.
     */
    private       ZoomdependentClusteredItemizedLayer<VTMMarker>                poiLayer                            = null;
    /**
     * removeRooms nulls this field. addRoomLayer then creates a new layer together with a new
     * roomLayerTilesource, so room polygons from an earlier floor are never kept.
     */
    private       LocalVectorTileLayer                                          roomLayer                           = null;
    private       LocalVectorTileSource                                         roomLayerTilesource                 = null;
    /**
     * Tile cache shared by the outdoor tile source and every floor map file source. It stays null
     * when the app has no external cache directory, and then both sources get a null cache.
     */
    private       TileCache                                                     mCache                              = null;
    private       ClusteredItemizedLayer<VTMMarker>                             defaultMarkerLayer                  = null;
    /**
     * Maps a marker tag to the drawable identifier it was built from and the marker itself.
     * getDefaultMarker reuses a marker only when the identifier matches. The empty tag "" holds
     * the default location marker.
     */
    private final java.util.Map<String, Pair<String, VTMMarker>>                namedMarker                         = new HashMap<>();
    /**
     * Route foreground style used when the building has no accent color. Its border partner below
     * is 35 wide against a foreground width of ROUTING_PATH_WIDTH (20), so the border shows as an
     * outline around the route line.
     */
    private final LineStyle                                                     defaultHighlightStyle               = LineStyle.builder().fixed(true).color(Color.parseColor("#FF8989")).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).strokeWidth(ROUTING_PATH_WIDTH).build();
    private final LineStyle                                                     defaultHighlightBorderStyle         = LineStyle.builder().fixed(true).color(Color.parseColor("#D13F31")).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).repeatGap(1000).strokeWidth(35).build();
    /**
     * Gray pair for segments of routes that are not currently selected. In addRoute they are drawn
     * at z-index 6 and 5, under the active pair at 8 and 7.
     */
    private final LineStyle                                                     grayLineStyle                       = LineStyle.builder().fixed(true).color(Color.parseColor("#b2b5b7")).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).strokeWidth(ROUTING_PATH_WIDTH).build();
    private final LineStyle                                                     borderLineGrayStyle                 = LineStyle.builder().fixed(true).color(Color.parseColor("#87898c")).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).strokeWidth(35).build();
    private       RoomGestureRecognizer                                         gestureRecognizer                   = null;
    /**
     * Created lazily by the four-argument addRoute. It holds the lettered markers of a
     * multi-destination route and is emptied by removeAndClearRoutingGroupLayer.
     */
    private       ClusteredItemizedLayer<VTMMarker>                             multiDestinationRouteLayer          = null;
    /**
     * init calls initDefaultMarkerLayer and then initRoutingLayers, and both create a group. The
     * group in use is therefore the one from initRoutingLayers, at z-index 8.
     */
    private       GroupLayer                                                    routingGroup;
    public        MapView                                                       mapView                             = null;
    /**
     * The floor being shown. Only loadMap(int) assigns it. setFloor only announces a floor over
     * the event bridge and leaves this field unchanged.
     */
    private       int                                                           floor                               = 0;
    private       DratetroManager                                                clientManager                       = null;
    private       UserLocationController                                        userLocationController              = null;
    private       Frontend.Route                                                route                               = null;
    /**
     * Stays true until a map file has loaded for this view. While it is true, loadMap(String)
     * still has its one-time setup to run and drop() does nothing.
     */
    private       boolean                                                       firstStart                          = true;
    /**
     * Route index mapped to that leg's waypoints. When it is non-null the map shows a
     * multi-destination route. The routing events in onEvent keep at most one of route and
     * multiRoute set.
     */
    private       java.util.Map<Integer, List<Waypoint>>                        multiRoute                          = null;
    private       List<List<IRouteNode>>                                        multiRouteAsRouteNodes              = null;
    /**
     * -1 means no routing. It becomes 0 when a route is calculated, and ROUTING_WAYPOINT_REACHED
     * moves it forward. addRoute draws the route whose id equals this value in the accent style
     * and every other route in gray.
     */
    private       int                                                           currentlySelectedRoute              = -1;
    private       VectorTileLayer                                               surroundingTileLayer                = null;
    private       boolean                                                       routingIsActive                     = false;
    /**
     * Read for the current building in createViewInstance. With CATEGORY, a POI without its own
     * image type is drawn as a POI image, and drawRoomImage skips loading room images for such
     * markers.
     */
    private       DataHub.MapImageType                                          mapImageType                        = DataHub.MapImageType.ROOM;
    /**
     * The last category passed to filterPOIsByCategory. addPoiLayer disables the POI layer while a
     * filter is set, and the completion callback applies the filter again once reloaded markers
     * are in.
     */
    private       String                                                        activeFilter                        = null;
    /**
     * Remembered so that a room layer recreated by addRoomLayer gets the label setting chosen by
     * hideRoomLabel or showRoomLabel.
     */
    private       boolean                                                       roomTextLayerEnabled                = true;
    private       GlobalLabelLayer                                              globalLabelLayer                    = null;
    /**
     * The last bearing sent as MAP_ROTATED. onBearingChanged compares against it to skip repeated
     * identical values.
     */
    private       float                                                         lastSendBearing                     = 0;
    /**
     * Marker surrogates for the floor being loaded, keyed by POI or room tag. POI, room and image
     * callbacks write to it, and the completion callback reads all of it into poiLayer.
     */
    private final ConcurrentHashMap<String, MapImageSurrogate>                  deferredMarker                      = new ConcurrentHashMap<>();
    private final CompositeDisposable                                           compositeDisposable                 = new CompositeDisposable();
    private       boolean                                                       limitedToMapBounds                  = false;
    private       TransientPoiLayer                                             transientPoiLayer                   = null;
    /**
     * Run at the end of createViewInstance, when the map view exists (the module's queued calls).
     */
    Runnable                                                                    onMapReady                          = null;
    /**
     * Camera tilt used by animateRoutingStart. It equals DEFAULT_MAX_TILT, the limit initViewPort
     * sets on the viewport.
     */
    private static final float                                                  DRATETRO_VTM_ROUTING_TILT            = 55;
    private static final float                                                  DEFAULT_MAX_TILT                    = 55;
    private static final int                                                    DEFAULT_MAX_ZOOM_LEVEL              = 21;
    private static final int                                                    DEFAULT_MIN_ZOOM_LEVEL              = 14;
    /**
     * Returned by getName. React Native uses it as the name of the native component on the
     * JavaScript side.
     */
    private static final String                                                 REACT_CLASS                         = "DratetroMapview";
    private static final int                                                    ROUTING_PATH_WIDTH                  = 20;
    // Building settings
    private static       boolean                                                BUILDING_COMPLEX_INDOOR_EXTRUSION   = true;

    private final ReactApplicationContext context;
    /**
     * Created only once per manager, by init, so views recreated later reuse the same listener and
     * its registrations.
     */
    private       TiltSensorListener      tiltSensorListener = null;

    public static final int                     ZOOM_LEVEL_FOR_SELECTED_POI         = 19;
    /**
     * Static count of live map views. createViewInstance raises it and onDropViewInstance lowers
     * it; the full drop runs only when it is 1.
     */
    private static      int                     INSTANCE_COUNT                      = 0;
    /**
     * Completion gate for one floor's markers. drawPOIs and drawRooms report totals and
     * completions to it and call onLoaded after each step. The work below runs only when isDone
     * reports that everything has arrived, and it starts with reset().
     */
    final               RoomImageLoaded         poisAndRoomsMapImageCallback        = new RoomImageLoaded() {
        @Override
        public void onLoaded(boolean refilter) {
            if (mapView == null || mapView.map() == null){
                return;
            }
            // Locks on the callback object itself, so onLoaded calls arriving from different
            // observers run one after another.
            synchronized (this) {
                try {
                    if (isDone()) {
                        reset();
                        globalLabelLayer.reset();
                        // The room layer has to exist before drawMarker runs, because drawMarker
                        // looks rooms up by tag to attach their text labels.
                        addRoomLayer();
                        if (poiLayer == null || roomLayer == null) {
                            Timber.tag("MapView")
                                    .e("Failed to load all Markers ( " + poiLayer + "," + roomLayer + ")");
                            return;
                        }
                        // POIs go into routing mode when either a single route or a multi-route is
                        // set.
                        poiLayer.setRoutingMode(route != null || multiRoute != null);

                        // Only surrogates that drawMarker reports as DRAWN become POI markers. A
                        // LABEL result means the name was attached to the room polygon instead, so
                        // no marker is added for it.
                        List<VTMMarker> items = new ArrayList<>(deferredMarker.size());
                        for (MapImageSurrogate surrogate : deferredMarker.values()) {
                            if (drawMarker(surrogate) == MarkerState.DRAWN) {
                                items.add(surrogate.getVtmMarker(true));
                            }
                        }
                        poiLayer.addItems(items);
                        // The filter is applied again only when the caller asks for it.
                        // drawRoomImage's early exit passes false, and every other caller passes
                        // true.
                        if (activeFilter != null && refilter) {
                            filterPOIsByCategory(activeFilter);
                        }
                        roomLayer.refreshCurrentTileset();
                        mapView.map().updateMap();
                    }

                } catch (Exception e) {
                    Timber.e("WTF, concurrent?!");
                    Timber.e(e);
                }
            }
        }
    };

    /**
     * The Parameters fields are static settings of the map library, so they apply to every map in
     * the process. MAXIMUM_BUFFER_SIZE is multiplied in place, so each new manager doubles it
     * again.
     */
    MapviewManager(ReactApplicationContext reactContext) {
        super();
        this.context = reactContext;
        Parameters.MAP_EVENT_LAYER2 = false;
        Parameters.USE_OFFSCREEN_OPTIMIZATIONS = false;
        Parameters.USE_EARCUT_TESSELLATION = false;
        Parameters.MAXIMUM_BUFFER_SIZE *= 2;
    }

    /**
     * Drives map tilt from the rotation-vector sensor while the MAP_TILT preference is on. init
     * creates it once per manager and keeps it; the lifecycle and preference registrations keep it
     * receiving calls.
     */
    private static class TiltSensorListener implements SensorEventListener, LifecycleEventListener, Preferences.OnPreferenceChangeListener {
        private final        ReactApplicationContext reactContext;
        private final        MapviewManager          mapviewManager;
        private final        SensorManager           sensorManager;
        /**
         * Set by pauseTilt when the MAP_TILT preference is switched off. onSensorChanged ignores
         * readings while it is set, even if the sensor is still registered.
         */
        private              boolean                 tiltPaused     = false;
        /**
         * Prevents a second registration when startSensor is reached from the constructor,
         * onHostResume and resumeTilt.
         */
        private              boolean                 sensorRegistered = false;

        /**
         * Turns a rotation-vector reading into a rotation matrix and remaps its axes (X kept, Y
         * negated). getOrientation then gives pitch as orientation[1], in radians between -pi/2
         * and pi/2. The result is that pitch in degrees: a reading of 0.5 rad, for example, gives
         * about 28.6.
         */
        private float computeTiltDegrees(float[] rotationVector) {
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

            float[] remapped = new float[9];
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, remapped);
            float[] orientation = new float[3];
            SensorManager.getOrientation(remapped, orientation);
            // pitch (orientation[1]) in radians -> degrees
            return (float) Math.toDegrees(orientation[1]);
        }

        private TiltSensorListener(MapviewManager mapviewManager, ReactApplicationContext reactContext) {
            this.reactContext = reactContext;
            this.mapviewManager = mapviewManager;
            // Registering for lifecycle and preference changes here lets the listener start and
            // stop itself. The manager keeps no other handle on it apart from the field.
            reactContext.addLifecycleEventListener(this);
            Preferences.MAP_TILT.addChangeListener(reactContext, this);
            this.sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
            // Start immediately if allowed
            startSensor();
        }

        private void startSensor() {
            if (sensorRegistered) {
                return;
            }
            // A null preference value counts as off, because only Boolean.TRUE passes this check.
            if (Preferences.MAP_TILT.getBoolean(reactContext) != Boolean.TRUE) {
                return;
            }
            Sensor rotationVecSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationVecSensor, SensorManager.SENSOR_DELAY_UI);
            sensorRegistered = true;
        }

        /**
         * Unregisters this listener from every sensor, so calling it twice does no harm.
         */
        private void stopSensor() {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }

        /**
         * Unlike onHostPause, this also sets tiltPaused. onHostResume calls startSensor, which
         * checks only the preference, so after a resume readings can still arrive while tiltPaused
         * keeps them ignored.
         */
        void pauseTilt() {
            tiltPaused = true;
            stopSensor();
        }

        void resumeTilt() {
            tiltPaused = false;
            startSensor();
        }

        @Override
        public void onHostResume() {
            startSensor();
        }

        @Override
        public void onHostPause() {
            stopSensor();
        }

        @Override
        public void onHostDestroy() {
            // no-op
        }

        /**
         * Guards run in order: wrong sensor type, app not resumed or tilt paused, no location
         * controller, and a user who has moved the map. Once the user pans or rotates, sensor tilt
         * stops until something clears that flag, such as centerCurrentPosition or
         * animateRoutingStart.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                return;
            }
            if (reactContext.getLifecycleState() != LifecycleState.RESUMED || tiltPaused) {
                return;
            }
            if (mapviewManager == null || mapviewManager.userLocationController == null) {
                return;
            }
            if (mapviewManager.userLocationController.getUserDidMoveTheMap()) {
                return;
            }

            float tilt = computeTiltDegrees(event.values);
            // setTilt animates only when the value differs from the current tilt, so steady
            // readings cause no new animations.
            mapviewManager.setTilt(tilt);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no-op
        }

        /**
         * Only MAP_TILT changes matter here. Turning it on clears tiltPaused and registers the
         * sensor; turning it off sets tiltPaused and unregisters it.
         */
        @Override
        public void onPreferenceChanged(@NotNull Preferences preference) {
            if (preference == Preferences.MAP_TILT) {
                if (preference.getBoolean(reactContext) == Boolean.TRUE) {
                    resumeTilt();
                } else {
                    pauseTilt();
                }
            }
        }
    }

    /**
     * Switches to the given floor. It tears down the previous floor's layers, loads or reuses the
     * floor map, then requests POIs and rooms for the new floor. Floor 0 reuses dratetroBaseMap
     * once it exists instead of reading the file again.
     */
    private void loadMap(int newFloor) {
        floor = newFloor;
        // Disposes whatever the previous floor's loads registered in compositeDisposable, so their
        // results cannot add markers to the floor being loaded now.
        compositeDisposable.clear();
        clearCurrentDratetroMapLayers();
        // While firstStart is set, an existing base map is not reused. It is removed so that the
        // file load below runs and performs the first-load setup.
        if (firstStart && dratetroBaseMap != null) {
            mapView.map().layers().remove(dratetroBaseMap);
            dratetroBaseMap = null;
        }
        // Reuses the ground floor: the base map and the outdoor layer that an upper floor marked
        // inactive are shown again, and the upper floor's own layer is removed. The extrusion
        // layer is rebuilt because it is tied to dratetroMap.
        if (newFloor == 0 && dratetroBaseMap != null) {
            dratetroBaseMap.getRenderer().rendererProperties.setInactive(false);
            surroundingTileLayer.getRenderer().rendererProperties.setInactive(false);
            mapView.map().layers().remove(dratetroMap);
            dratetroMap = dratetroBaseMap;
            addIndoorExtrusionLayer();
        } else {
            // The file path is the building's MAPS cache directory plus a file name built from the
            // building id and the floor, so a current tag is required here.
            String mapPath = ((File) CacheUtils.getCacheDirectories(clientManager.getCurrentTag().getBuildingID(),
                    this.context.getApplicationContext()).get(DataHub.DirectoryName.MAPS)).getAbsolutePath() + File.separator
                    + CacheUtils.getMapFileName(clientManager.getCurrentTag().getBuildingID().longValue(), newFloor);
            ThemeFile theme = this.getRenderTheme();
            this.loadMap(mapPath, theme);
        }
        // Vertical offsets are applied after dratetroMap is final for this floor, because both
        // branches above may reassign it.
        Utils.applyVerticalOffset(newFloor, dratetroMap);
        Utils.applyVerticalOffset(newFloor, globalLabelLayer);
        if (userLocationController != null) {
            userLocationController.onFloorChanged(newFloor);
        }
        if (transientPoiLayer != null) {
            transientPoiLayer.onFloorChanged(newFloor);
        }
        // The POI layer must be on the map before the requests start, because the completion
        // callback refuses to fill a missing poiLayer or roomLayer.
        addPoiLayer();
        drawRoomsAndPoiItems();
        // Only a single route is redrawn here. For a multi-route, the MAP_FLOOR_CHANGE branch of
        // onEvent redraws after this returns.
        if (route != null) {
            drawRouteOnMap();
        }
        mapView.map().updateMap(true);
    }

    /**
     * Loads a floor map file and makes it dratetroMap. If the file can't be opened, nothing changes
     * and the previous layers stay. The first successful load also records mapInfo, publishes the
     * guide bounds, centres the camera and emits MAP_COMPLETE.
     */
    public void loadMap(String sPath, ThemeFile themeFile) {
        // The source is built with the viewport's current maximum zoom, so map files follow a
        // zoomMax prop set earlier.
        MapFileTileSource tileSource = new MapFileTileSource(10, mapView.map().viewport().getMaxZoomLevel(), 20);
        // Labels are requested in German ("de").
        tileSource.setPreferredLanguage("de");
        // setMapFile returns false when the file cannot be opened. In that case nothing below
        // runs, and the floor keeps whatever layers it had.
        if (tileSource.setMapFile(new File(sPath).getAbsolutePath())) {
            tileSource.setCache(mCache);

            if (dratetroMap != null) {
                // The base map is never removed here; it only loses its place as dratetroMap. For
                // example, with floor 0 loaded, loading floor 2 keeps the floor 0 layer on the map
                // for a later return.
                if(dratetroMap != dratetroBaseMap) {
                    mapView.map().layers().remove(dratetroMap);
                }
                dratetroMap = null;
            }
            VectorTileLayer tileLayer = new VectorTileLayer(mapView.map(), tileSource);
            dratetroMap = tileLayer;

            // If a base map exists, it and the outdoor layer are marked inactive so they don't
            // draw under this floor. Otherwise, the first floor-0 file loaded becomes the base
            // map.
            if(dratetroBaseMap != null){
                dratetroBaseMap.getRenderer().rendererProperties.setInactive(true);
                surroundingTileLayer.getRenderer().rendererProperties.setInactive(true);
            } else {
                if (floor == 0) {
                    dratetroBaseMap = dratetroMap;
                }
            }

            // Ground floor at z-index 2 and other floors at 3. Both sit above the outdoor labels
            // (1) and below rooms (4), extrusion (5) and POIs (6).
            if(floor == 0){
                dratetroMap.setzIndex(2);
            } else {
                dratetroMap.setzIndex(3);
            }

            dratetroMap.setRenderTheme(ThemeLoader.load(themeFile));
            dratetroMap.tileRenderer().setOverdrawColor(0);
            // The extrusion layer is built from dratetroMap, so it has to be recreated whenever
            // dratetroMap changes.
            addIndoorExtrusionLayer();
            mapView.map().layers().add(dratetroMap);

            if (firstStart) {
                firstStart = false;

                // Markers reused by tag from an earlier view must not carry over, so the cache of
                // named markers is emptied on the first load.
                namedMarker.clear();

                mapInfo = tileSource.getMapInfo();
                // getMapBoundingBox reads mapInfo, which is set on the line just before.
                GuideContentProvider.Companion.getInstance(this.context, null).setGuideBounds(this.clientManager.getCurrentTag().getBuildingID().intValue(), getMapBoundingBox());
                MapPosition mapPosition = new MapPosition();
                mapView.map().getMapPosition(mapView.map().animator().isActive(), mapPosition);

                // center it onto map
                DisplayMetrics      dm = context.getResources().getDisplayMetrics();
                // Fits the map file's bounding box to the screen in pixels. A known user position
                // then replaces the centre but keeps the zoom from this fit.
                mapPosition.setByBoundingBox(mapInfo.boundingBox, dm.widthPixels, dm.heightPixels);

                UserPosition userPosition = LocationProvider.Companion.getInstance(this.context).ofUser(true);
                if (userPosition != null) {
                    mapPosition.setPosition(userPosition.getLatitude(), userPosition.getLongitude());
                }

                // set updated map position
                mapView.map().viewport().setMapPosition(mapPosition);

                Timber.d("Map view completed");
                WritableNativeMap payload = new WritableNativeMap();
                // MAP_COMPLETE is sent once per view with an empty payload, after the camera has
                // been placed.
                MSREventBridgeModule.emitEventContextReadonly(context.getCurrentActivity(), com.dratetro.base.data.Event.Key.MAP_COMPLETE.getKey(), payload);
            }
        }

    }

    /**
     * Replaces the extrusion layer with one over the current dratetroMap, shifted to the current
     * floor. With BUILDING_COMPLEX_INDOOR_EXTRUSION off, the old layer is removed and none is
     * added.
     */
    private void addIndoorExtrusionLayer() {
        if (this.dratetroBuildings != null) {
            mapView.map().layers().remove(this.dratetroBuildings);
        }
        if (BUILDING_COMPLEX_INDOOR_EXTRUSION) {
            // The extrusion is built from the current floor layer, which is why both loadMap
            // methods call this method again whenever dratetroMap changes.
            dratetroBuildings = new JtsBuildingLayer(mapView.map(), dratetroMap, 12,
                    20, 17, false, false);

            dratetroBuildings.getExtrusionRenderer().enableCurrentSunPos(false);
            dratetroBuildings.setzIndex(5);
            mapView.map().layers().add(dratetroBuildings);

            // The vertical offset is applied to the layer and to its extrusion renderer, so that
            // the extruded shapes line up with the floor.
            Utils.applyVerticalOffset(this.floor, dratetroBuildings);
            Utils.applyVerticalOffset(this.floor, dratetroBuildings.getExtrusionRenderer().rendererProperties);
        }
    }

    /**
     * Uses the building's map CSS file when it exists and is not empty. An IOException while
     * looking for it is ignored and leads to the built-in theme.
     */
    private ThemeFile getRenderTheme() {
        try {
            File  cssFile = CacheUtils.getMapCSSFile(context, this.clientManager.getCurrentTag().getBuildingID().longValue());
            if (cssFile != null && cssFile.length() != 0) {
                return new VtmExternalThemes(cssFile.getAbsolutePath());
            }
        } catch (IOException e) {

        }
        // fall back on the built-in indoor theme
        return VtmThemes.CONTAGTVTM;
    }

    /**
     * Same lookup as getRenderTheme, but asks CacheUtils for the "outdoor" variant of the
     * building's CSS file.
     */
    private ThemeFile getOutdoorRenderTheme() {
        try {
            File  cssFile = CacheUtils.getMapCSSFile(context, this.clientManager.getCurrentTag().getBuildingID().longValue(), "outdoor");
            if (cssFile != null && cssFile.length() != 0) {
                return new VtmExternalThemes(cssFile.getAbsolutePath());
            }
        } catch (IOException ignored) {

        }
        // fall back on DEFAULT
        return VtmThemes.DEFAULT;
    }

    /**
     * Creates the layer and its local tile source only when roomLayer is null, which after
     * removeRooms means once per floor. The same gestureRecognizer receives room taps for every
     * new layer.
     */
    private void addRoomLayer() {
        if (this.roomLayer == null) {
            roomLayerTilesource = new LocalVectorTileSource(this.mapView.map());
            this.roomLayer = new LocalVectorTileLayer(this.mapView.map(), roomLayerTilesource, gestureRecognizer);
            this.roomLayer.setTextLayerEnabled(roomTextLayerEnabled);
            this.roomLayer.setzIndex(4);
        }

        // The contains check avoids adding the layer twice when the completion callback calls this
        // again for a layer that is already on the map.
        if (!this.mapView.map().layers().contains(this.roomLayer)) {
            this.mapView.map().layers().add(this.roomLayer);
        }
        Utils.applyVerticalOffset(this.floor, this.roomLayer);
    }

    private void addPoiLayer() {

        if (this.poiLayer == null) {

            // POIs are shown from zoom 14, the same value as DEFAULT_MIN_ZOOM_LEVEL, up to the
            // viewport's maximum.
            this.poiLayer = new ZoomdependentClusteredItemizedLayer<VTMMarker>(mapView.map(),
                    14, mapView.map().viewport().getMaxZoomLevel(), new POIGestureRecognizer());
            this.poiLayer.setzIndex(6);
            mapView.map().layers().add(this.poiLayer);

        }
        if (!mapView.map().layers().contains(this.poiLayer)) {
            mapView.map().layers().add(this.poiLayer);
        }
        // The layer stays hidden until filterPOIsByCategory runs and enables it again, so
        // unfiltered markers don't show while a filter is active.
        if(activeFilter != null){
            poiLayer.setEnabled(false);
        }
        Utils.applyVerticalOffset(this.floor, this.poiLayer);
    }

    /**
     * Removes the current floor's layers but keeps dratetroBaseMap, so the ground floor can be
     * reused.
     */
    private void clearCurrentDratetroMapLayers() {
        if (mapView == null) return;
        // The ground-floor layer is kept, so that loadMap(int) can reuse it when floor 0 is
        // selected.
        if (this.dratetroMap != null && !dratetroMap.equals(dratetroBaseMap)) {
            this.dratetroMap.setEnabled(false);
            mapView.map().layers().remove(this.dratetroMap);
        }

        if (this.dratetroLabelLayer != null) {
            this.dratetroLabelLayer.setEnabled(false);
            mapView.map().layers().remove(this.dratetroLabelLayer);
        }

        if (this.dratetroBuildings != null) {
            this.dratetroBuildings.setEnabled(false);
            mapView.map().layers().remove(this.dratetroBuildings);
        }

        // POIs fade out, rooms are removed completely, and route paths are cleared. loadMap(int)
        // redraws all three for the new floor.
        removePOIs(true);
        removeRooms();
		removeAndClearRoutingGroupLayer();

    }

    /**
     * The order of calls matters. loadDefaultIconSize and loadMap need clientManager and its
     * current tag, which createViewInstance sets first. initViewPort sets the zoom limits that
     * initOutdoorMap reads. initOutdoorMap creates mCache and surroundingTileLayer, which loadMap
     * uses. initUserLocation runs before loadMap(0), so that the controller can follow the floor
     * change.
     */
    private void init() {
        this.firstStart = true;

        loadDefaultIconSize();
        initViewPort();
        // The start coordinates and zoom are fixed values. A user position or the map file's
        // bounds replace them on the first successful floor load.
        initOutdoorMap(49.4938092, 8.4659419, 17);
        initDefaultMarkerLayer();
        initRoutingLayers();
        initUserLocation();

        loadMap(0);

        initTransientPoiLayer();

        // From here on, bridge events reach onEvent.
        MSREventBridgeModule.getInstance(context).register(this);
        new AnimationOberver(this);
        if (tiltSensorListener == null) {
            tiltSensorListener = new TiltSensorListener(this, this.context);
        }
    }

    private void loadDefaultIconSize() {
        // load from the guide feature table
        try (Cursor cursor = new Databases(DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase())
                .query(Tables.Guide.Feature.INSTANCE.getTableName(), new String[]{"option_value"},
                        "option_name = @oname AND building_id = @gid",
                        new String[]{"defaultIconSize", clientManager.getCurrentTag().getBuildingID().toString()}, null,
                        null, null, 1, false, true)) {
            // Reads option_value from the first matching row for "defaultIconSize" and this
            // building. No row sets 30. Any exception is logged and leaves the previous static
            // value unchanged.
            if (cursor.moveToFirst()) {
                DEFAULT_ICON_SIZE = cursor.getInt(cursor.getColumnIndex("option_value"));
            } else {
                DEFAULT_ICON_SIZE = 30;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * The first call creates the controller and registers it for lifecycle events. Later calls
     * only push the given position as a forced position. Either way the user floor is set from
     * onFloor.
     */
    void initUserLocation(@javax.annotation.Nullable LatLong tryToFindAndStayNearbyPosition, int onFloor) {
        if (this.userLocationController == null) {
            this.userLocationController = UserLocationController.Companion.getInstance(
                    new UserLocationController.Parameter(this, this.mapView.map(), tryToFindAndStayNearbyPosition)
            );
            this.context.addLifecycleEventListener(userLocationController);
        } else {
            // this should update it with the latest known position
            if (tryToFindAndStayNearbyPosition != null) {
                this.userLocationController.positionChanged(new LatLong(tryToFindAndStayNearbyPosition.latitude, tryToFindAndStayNearbyPosition.longitude),
                        this.userLocationController.getRotation(),
                        1,
                        IOnPositionCallback.PositionType.IS_FORCED_POSITION);
            }
        }
        this.userLocationController.setUserFloor(onFloor);
    }

    private void initOutdoorMap(double latitude, double longitude, int zoomLevel) throws NullPointerException {
        // Get the saved state
        boolean isOSMEnabled = Preferences.MAP_OSM.getBoolean(this.context) == Boolean.TRUE;
        // tile source --> remote for surrounding area (OSCiMap4)

        surroundingTileSource = OSciMap4TileSource.builder()
                .httpFactory(new OkHttpEngine.OkHttpFactory())
                .zoomMin(mapView.map().viewport().getMinZoomLevel())
                .zoomMax( 17 )
                .overZoom(17)
                .build();
        // The outdoor cache is only created when the app has an external cache directory; its size
        // is set to 2 * 1024 = 2048 * 1024 = 2,097,152.
        if (this.context.getExternalCacheDir() != null) {
            mCache = new TileCache(this.context, this.context.getExternalCacheDir().getAbsolutePath(), "tile.db");
            mCache.setCacheSize(2 * 1024 * 1024);
            surroundingTileSource.setCache(mCache);
        }

        // setBaseMap also returns the layer, which loadMap(String) later marks inactive while an
        // upper floor is shown.
        surroundingTileLayer = mapView.map().setBaseMap(surroundingTileSource);
        updateOutdoorTheme();

        // The outdoor label layer takes its data from the map's layer at index 1, the position
        // this code expects setBaseMap to have used.
        this.surroundingLabelLayer = new LabelLayer(this.mapView.map(), (VectorTileLayer) this.mapView.map().layers().get(1));
        this.surroundingLabelLayer.setzIndex(1);
        mapView.map().layers().add(this.surroundingLabelLayer);

        mapView.map().updateMap(true);

        // move to the initial position
        MapPosition mapPosition = new MapPosition();
        mapView.map().getMapPosition(mapView.map().animator().isActive(), mapPosition);
        mapPosition.setPosition(latitude, longitude);
        mapPosition.setZoom(zoomLevel);

        // set updated map position
        mapView.map().setMapPosition(mapPosition);

        this.globalLabelLayer = new GlobalLabelLayer(this.mapView.map());
        globalLabelLayer.setzIndex(25);
        Utils.applyVerticalOffset(this.floor, globalLabelLayer);
        mapView.map().layers().add(this.globalLabelLayer);
        // Both outdoor layers are always created. The MAP_OSM preference only decides whether they
        // start enabled; a null value counts as off.
        surroundingTileLayer.setEnabled(isOSMEnabled);
        this.surroundingLabelLayer.setEnabled(isOSMEnabled);

    }

    private void initViewPort() {
        ViewController viewController = mapView.map().viewport();
        viewController.setTilt(0.0F);
        viewController.setMaxTilt(DEFAULT_MAX_TILT);
        viewController.setMinZoomLevel(DEFAULT_MIN_ZOOM_LEVEL);
        viewController.setMaxZoomLevel(DEFAULT_MAX_ZOOM_LEVEL);
        // Binding this manager sends map events to onMapEvent, which marks user moves and reports
        // rotation.
        mapView.map().events.bind(this);
    }

    private void initDefaultMarkerLayer() {
        // On later calls the existing layer is added again to the current map's layer list instead
        // of being rebuilt. z-index 26 puts it above every other layer this class sets.
        if (defaultMarkerLayer == null) {
            defaultMarkerLayer = createMarkerLayer();

            defaultMarkerLayer.setOnItemGestureListener(new POIGestureRecognizer());
            mapView.map().layers().add(defaultMarkerLayer);
            defaultMarkerLayer.setzIndex(26);


            routingGroup = new GroupLayer(mapView.map());
            routingGroup.setzIndex(7);

        } else {
            mapView.map().layers().add(defaultMarkerLayer);
        }

    }

    private void initRoutingLayers() {
        routingGroup = new GroupLayer(mapView.map());
        routingGroup.setzIndex(8);

    }

    /**
     * Needs the current tag's building ID, so DratetroManager must hold a current tag.
     */
    private void initTransientPoiLayer() {
        this.transientPoiLayer = new TransientPoiLayer(context, DratetroManager.getInstance().getCurrentTag().getBuildingID().intValue(), this, 14, mapView.map().viewport().getMaxZoomLevel(), null);
        mapView.map().layers().add(this.transientPoiLayer);

        transientPoiLayer.setzIndex(7);

        if(this.context.getCurrentActivity() == null)
            return;

        // forEach subscribes to the share status stream. Each status is turned into a map with
        // share, account and location entries for drawSharedLocation, with remaining, building_id
        // and root_tag defaulting to 0, 0 and "".
        ShareProvider.Companion.getInstance(this.context.getCurrentActivity()).subscribeStatus()
                .forEach(share -> {
                    WritableMap map  = new WritableNativeMap();
                    WritableMap data = new WritableNativeMap();
                    data.putString("alias", share.component1().getAlias());
                    data.putInt("remaining", share.component1().getRemaining() != null ? share.component1().getRemaining() : 0);
                    data.putString("updated", share.component1().getUpdated());

                    WritableMap account = new WritableNativeMap();
                    account.putInt("account_id", share.component2().getAccount_id());
                    account.putString("username", share.component2().getUsername());
                    account.putString("firstname", share.component2().getFirstname());
                    account.putString("lastname", share.component2().getLastname());
                    account.putString("profilePictureUri", share.component2().getProfilePictureUri());

                    WritableMap location = new WritableNativeMap();
                    location.putDouble("lat", share.component3().getLatitude());
                    location.putDouble("lon", share.component3().getLongitude());
                    location.putInt("floor", share.component3() != null ? share.component3().getFloor() : 0);
                    location.putInt("building_id", share.component3().getGuideID() != null ? share.component3().getGuideID() : 0);
                    location.putString("root_tag", share.component3().getRootTag() != null ? share.component3().getRootTag() : "");

                    map.putMap("share", data);
                    map.putMap("account", account);
                    map.putMap("location", location);

                    transientPoiLayer.drawSharedLocation(map);
                });
    }

    /**
     * The outdoor theme applies to the map's base layer. onEvent calls this again when the guide
     * changes.
     */
    private void updateOutdoorTheme() {
        IRenderTheme theme = ThemeLoader.load(this.getOutdoorRenderTheme());
        mapView.map().setTheme(theme);

    }

    /**
     * The new layer is not added to the map. Callers put it into routingGroup, which addRoute adds
     * to the map.
     */
    private ClusteredItemizedLayer<VTMMarker> createMarkerLayer() {
        return new ZoomdependentClusteredItemizedLayer<VTMMarker>(mapView.map(), 14, mapView.map().viewport().getMaxZoomLevel(), null);
    }

    /**
     * Starts the chain: saved favourites are loaded first, and each POI and room is checked
     * against them. drawPOIs then loads POIs, and its completion starts drawRooms.
     */
    public void drawRoomsAndPoiItems() {
        DestinationsListProvider destinationsListProvider = (DestinationsListProvider) DestinationsListProvider.Companion.getInstance(this.context);
        DisposingSimpleSingleObserver<List<Frontend.Favourite>> result = new DisposingSimpleSingleObserver<List<Frontend.Favourite>>(compositeDisposable) {

            @Override
            public void onSuccess(@NotNull List<Frontend.Favourite> favourites) {
                drawPOIs(favourites);
            }
        };

        destinationsListProvider.loadSavedDestinations(result, DratetroManager.getInstance().getCurrentTag().getBuildingID(), new Location(0.0, 0.0, floor), () -> DataHub.getDataHub(this.context).getCacheDatabase().getReadableDatabase());
    }

    @SuppressLint("CheckResult")
    private void drawPOIs(List<Frontend.Favourite> favourites) {
        // Clearing here means surrogates from the previous floor are never reused, and the floor's
        // markers are built again from scratch.
        deferredMarker.clear();
        DisposingSimpleObserver<List<Frontend.Poi>> result = new DisposingSimpleObserver<List<Frontend.Poi>>(compositeDisposable) {
            private void onMarkerTapped(VTMMarker marker) {
                poiTapped(marker);
            }

            @Override
            public void onNext(List<Frontend.Poi> list) {
                // A null or empty list sets a POI total of 0; onComplete still reports to the
                // callback and requests rooms.
                poisAndRoomsMapImageCallback.setTotalPois(list == null ? 0 : list.size());
                if (list == null ||  list.isEmpty()) {
                    return;
                }
                for (Frontend.Poi poi : list) {
                    double poiLatitude  = poi.getLocation().getLatitude();
                    double poiLongitude = poi.getLocation().getLongitude();
                    boolean isFavorite = favourites.contains(poi);
                    // The title is passed only when the POI asks for it. The marker carries the
                    // floor being loaded, the POI tag and the POI's cluster priority.
                    TouchableVTMMarker marker = new TouchableVTMMarker(null, poi.getImagery().getSquare(), poi.getShowPoiTitle() ? poi.getName() : null, null, new GeoPoint(poiLatitude, poiLongitude), MapviewManager.this.floor, this::onMarkerTapped, poi.getTag(), isFavorite, poi.getClusterPriority());
                    // A POI without its own image type follows the building setting: with CATEGORY
                    // it counts as a POI image, with ROOM it does not. A POI with a type counts as
                    // a POI image unless the type is "room".
                    marker.isPOIImage = (poi.getMapImageType() == null && mapImageType == DataHub.MapImageType.CATEGORY) || (poi.getMapImageType() != null && !poi.getMapImageType().equals("room"));
                    marker.drawRound     = true;
                    marker.targetIconSize = poi.getIconSize() ;
                    marker.setFavorite(isFavorite);
                    marker.setShownWhileNavigating(poi.getShowWhileNavigating());
                    // When a surrogate with this tag already exists, it is returned with its
                    // earlier marker. The new marker is then dropped, and only the flags set below
                    // change.
                    MapImageSurrogate surrogate = getOrCreateSurrogate(poi.getTag(), marker);
                    surrogate.setPoiImage(marker.isPOIImage);
                    surrogate.setFavorite(isFavorite);
                    deferMarker(surrogate);

                    poisAndRoomsMapImageCallback.addCompletePoi();
                }
            }

            @Override
            public void onComplete() {
                // Reports the POI step, then asks for rooms. The mapView check avoids starting the
                // room load after the view was dropped.
                poisAndRoomsMapImageCallback.onLoaded(true);
                if(mapView != null) {
                    drawRooms(favourites);
                }
            }
        };
        PoiListProvider poiListProvider = new PoiListProvider(this.context);
        poiListProvider.loadPoiList(result, DratetroManager.getInstance().getCurrentTag().getBuildingID(), this.floor);
    }

    private void deferMarker(MapImageSurrogate surrogate) {
        // POIs are keyed by the surrogate's own id. addRoom keys room surrogates by the room
        // overlay tag.
        this.deferredMarker.put(surrogate.getDratetroId(), surrogate);
    }

    private MapImageSurrogate getOrCreateSurrogate(String poiTag, @Nullable TouchableVTMMarker marker) {
        // A tag already present keeps its surrogate. The marker passed in is only used when a new
        // surrogate has to be created.
        MapImageSurrogate surrogate = this.deferredMarker.get(poiTag);

        if (surrogate == null) {
            surrogate = new MapImageSurrogate(context, poiTag, marker);
        }

        return surrogate;
    }

    /**
     * A surrogate without a type but with a text item is shown as a room label: if the room layer
     * has a polygon with that id, the label is attached there and LABEL is returned. Without such
     * a polygon, and for every other surrogate, the result is DRAWN. Any exception gives NONE.
     */
    public MarkerState drawMarker(MapImageSurrogate surrogate) {
        try {
            if(!surrogate.hasType() && surrogate.getConnectedTextItem() != null) {
                LocalDrawable room = roomLayer.getDrawable(surrogate.getDratetroId());
                if (room != null) {
                    room.setTextItemWrapper(surrogate.getConnectedTextItem());
                    return MarkerState.LABEL;
                }
                return MarkerState.DRAWN;
            }
        } catch (Exception e) {

            Timber.tag("MapViewManager").w(e, "Failed to draw POI!");
            return MarkerState.NONE;
        }
        return MarkerState.DRAWN;
    }

    private void drawRooms(List<Frontend.Favourite> favourites) {
        SimpleObserver<List<Frontend.RoomOverlay>> simpleObserver = new SimpleObserver<List<Frontend.RoomOverlay>>(){
            private Integer roomCount = null;
            @Override
            public void onNext(@NonNull List<Frontend.RoomOverlay> roomOverlays) {
                // removeRooms nulls roomLayer, so the branch below creates a new layer and tile
                // source for this floor's rooms.
                removeRooms();
                if (roomLayer == null) {
                    addRoomLayer();
                } else {
                    roomLayer.removeAllItems();
                }

                // One caption style is shared by all room labels on this floor.
                TextStyle textStyle = TextStyle.builder().fontSize(32)
                        .fontStyle(Paint.FontStyle.BOLD).strokeColor(Color.WHITE).strokeWidth(4).color(Color.DKGRAY).isCaption(true).build();

                roomCount = roomOverlays.size();
                // The room total is reported before any room is added, because addRoom and
                // drawRoomImage report each room's completion.
                poisAndRoomsMapImageCallback.setTotalRooms(roomCount);
                for (Frontend.RoomOverlay roomOverlay : roomOverlays) {
                    addRoom(roomLayerTilesource,roomOverlay, textStyle, favourites, poisAndRoomsMapImageCallback);
                }

            }

            @Override
            public void onComplete() {
                // roomCount is still null when onNext never ran: no rooms.
                if (roomCount == null || roomCount == 0) {
                    poisAndRoomsMapImageCallback.setTotalRooms(0);
                    poisAndRoomsMapImageCallback.onLoaded(true);
                    roomLayer.refreshCurrentTileset();
                }
            }
        };

        RoomProvider roomProvider = new RoomProvider(this.context);
        roomProvider.loadRoomsList(simpleObserver, DratetroManager.getInstance().getCurrentTag().getBuildingID(), this.floor);

    }


    /**
     * Uses the building's accent color, converted with rgba2argb before Color.parseColor reads it.
     * If the building has none, defColor is returned unchanged.
     */
    private String getAccentColor(String defColor) {
        String  accentColor;
        int buildingId = DratetroManager.getInstance().getCurrentTag().getBuildingID().intValue();
        GuideContentProvider contentProvider = GuideContentProvider.Companion.getInstance(context, null);
        accentColor = contentProvider.getAccentColor(buildingId);

        if (accentColor != null) {
            accentColor = new com.dratetro.app.android.dratetro.base.Utils().rgba2argb(accentColor);
        } else {
            accentColor = defColor;
        }
        return accentColor;
    }

    private void addRoom(@NonNull LocalVectorTileSource dataSource, @NonNull Frontend.RoomOverlay roomOverlay, @NonNull TextStyle textStyle, List<Frontend.Favourite> favourites, @NonNull RoomImageLoaded roomAddListener) {
        // A skipped room still counts as complete, so the expected total can be reached.
        if (gestureRecognizer == null){
            roomAddListener.addCompleteRoom();
            roomAddListener.onLoaded(true);
            return;
        }
        // A shape needs at least two corners, so rooms with zero or one corner are skipped the
        // same way.
        if (roomOverlay.getCorners().size() <= 1) {
            roomAddListener.addCompleteRoom();
            roomAddListener.onLoaded(true);
            return;
        }

        int buildingID = DratetroManager.getInstance().getCurrentTag().getBuildingID().intValue();

        int roomColor;
        try {
            // An unreadable color string falls back to the app's light_gray resource.
            roomColor = org.oscim.backend.canvas.Color.parseColor(roomOverlay.getColor());
        } catch (IllegalArgumentException e) {
            roomColor = ContextCompat.getColor(context, R.color.light_gray);
            new StringBuilder()
                    .append("Invalid color: ")
                    .append(roomOverlay.getColor())
                    .append(", falling back to default.");
        }

        List<GeoPoint> corners = new LinkedList<>();
        for (Location location : roomOverlay.getCorners()) {
            corners.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }

        // The polygon is added to the floor's tile source. Its JTS centroid gives x as longitude
        // and y as latitude, so the order is swapped to build the GeoPoint.
        Geometry  geometry = dataSource.add(corners, roomOverlay.getTag(), new AreaStyle(roomColor)).getGeometry();
        Point     centroid = geometry.getCentroid();
        GeoPoint  point    = new GeoPoint(centroid.getY(), centroid.getX());

        // Links the polygon to its overlay so that a tap inside the room can be mapped back to it.
        gestureRecognizer.addGeometryRoomMapEntry(geometry, roomOverlay);

        // A placeholder marker with no image and cluster priority 0 sits at the centroid.
        // drawRoomImage may replace it, and takes its icon size and priority from it.
        TouchableVTMMarker marker = new TouchableVTMMarker(null, null, "", "", point, floor, this::poiTapped, roomOverlay.getTag(), false, 0);
        marker.drawRound=false;
        marker.drawRoundedCorners = GuideContentProvider.Companion.getInstance(this.context, null).hasRoundedImages(buildingID);
        marker.isPOIImage=false;
        MapImageSurrogate surrogate = getOrCreateSurrogate(roomOverlay.getTag(), marker);
        // Written under the room tag, so a POI surrogate with the same tag is the same object and
        // is simply stored again.
        deferredMarker.put(roomOverlay.getTag(), surrogate);

        drawRoomImage(surrogate, point, buildingID, roomOverlay, textStyle, favourites, roomAddListener);
    }

    private void drawRoomImage(final MapImageSurrogate surrogate, final GeoPoint point, final int buildingID, final Frontend.RoomOverlay roomOverlay,final TextStyle textStyle, final List<Frontend.Favourite> favourites, RoomImageLoaded result) {
        // In CATEGORY mode, a surrogate whose marker already shows a POI image keeps it and no
        // room image is requested. onLoaded(false) counts the room without filtering again.
        if (surrogate.getMarkerInstance() != null && surrogate.getMarkerInstance().isPOIImage && mapImageType == DataHub.MapImageType.CATEGORY) {
            result.addCompleteRoom();
            result.onLoaded(false);
            return;
        }

        Frontend.RoomImageTypeWrapper roomImageTypeWrapper = new Frontend.RoomImageTypeWrapper(roomOverlay.getTag(), false);

        SimpleObserver<Frontend.ImageResource> simpleObserver = new SimpleObserver<Frontend.ImageResource>() {
            // Set by onNext. onComplete adds a text label only when no image arrived.
            boolean imageLoaded = false;

            private void onMarkerTapped(VTMMarker marker) {
                poiTapped(marker);
            }

            @Override
            public void onNext(@NotNull Frontend.ImageResource imageResource) {
                try {
                    boolean isFavorite = favourites.contains(roomOverlay);
                    imageLoaded = true;
                    TouchableVTMMarker marker = new TouchableVTMMarker(null, imageResource.getUri(), "", "",
                            point, MapviewManager.this.floor, this::onMarkerTapped, roomOverlay.getTag(), isFavorite, surrogate.getVtmMarker(false).getClusterPriority());
                    marker.drawRound = false;
                    marker.drawRoundedCorners = GuideContentProvider.Companion.getInstance(MapviewManager.this.context, null).hasRoundedImages(buildingID);
                    marker.isPOIImage = false;
                    marker.targetIconSize = surrogate.getVtmMarker(false).targetIconSize;
                    marker.setShownWhileNavigating(roomOverlay.getShowWIconhileNavigating());
                    surrogate.setMarkerInstance(marker);
                    surrogate.setRoomImage(true);
                    surrogate.setFavorite(isFavorite);
                } catch (Exception ex) {
                    Timber.tag("MapViewManager")
                            .e(ex, "Failed to draw room image");
                }
            }

            // A failed image load still counts the room as complete. The surrogate keeps its
            // placeholder marker and gets no text label.
            @Override
            public void onError(@NonNull Throwable e) {
                imageLoaded = false;
                deferredMarker.put(surrogate.getDratetroId(), surrogate);
                result.addCompleteRoom();
                result.onLoaded(true);
            }

            // Each room reaches either onError or onComplete, so each room reports exactly one
            // completion.
            @Override
            public void onComplete() {
                // Example: a room named "A1" with no image gets a text label at its centroid,
                // while a room with an image or an empty name gets none.
                if (roomOverlay.getName() != null && !roomOverlay.getName().isEmpty() && !imageLoaded) {
                    // when no image for the room add PoiTextItem to the vtmMapLabelLayer
                    VTMTextItemWrapper titem = new VTMTextItemWrapper(roomOverlay.getName(), textStyle, point, surrogate.getVtmMarker(false).getClusterPriority());
                    surrogate.setConnectedTextItem(titem);
                }
                result.addCompleteRoom();
                result.onLoaded(true);
            }
        };

        ImageProvider imageProvider = new ImageProvider(this.context);
        // The image is looked up by type ROOM, building id and room tag, with the writable cache
        // database and the main-thread scheduler.
        imageProvider.loadImage(simpleObserver, Image.Type.ROOM, buildingID, roomImageTypeWrapper, DataHub.getDataHub(this.context).getCacheDatabase().getWritableDatabase(), AndroidSchedulers.mainThread());
    }

    public void removePOIs(boolean fade) {
        // The fade flag is passed on to the layer, and clearCurrentDratetroMapLayers passes true.
        if (this.poiLayer != null) this.poiLayer.removeAllItems(fade);
    }

    public void removeRooms() {
        // Removes the layer from the map and nulls the field, so the next addRoomLayer creates a
        // new one.
        if (this.roomLayer != null) {
            mapView.map().layers().remove(this.roomLayer);
            this.roomLayer = null;
        }
    }

    /**
     * JPEG at quality 90, then Base64 with DEFAULT flags, which wraps the text into lines.
     */
    private String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public void requestScreenshot(Promise promise) {
        if (this.mapView == null) {
            promise.reject(new IllegalStateException("No map to take screenshot of"));
            return;
        }
        // The promise resolves with the Base64 string once the map view delivers its bitmap.
        this.mapView.requestScreenshot(bitmap -> promise.resolve(bitmapToString(bitmap.getmBitmap())));
    }

    /**
     * Clears old route layers and redraws either every leg of the multi-route or the single route,
     * then removes the default location marker. An empty or missing single route returns early, so
     * that marker stays.
     */
    public synchronized void drawRouteOnMap() {
        removeAndClearRoutingGroupLayer();

        if (multiRoute != null) {
            // The last key in the key-set array marks the final leg. That leg draws the closing
            // marker, and the other legs get lettered intermediate markers.
            Integer[] arrayOfRoutes = multiRoute.keySet().toArray(new Integer[0]);
            java.util.Map duplicateRoutes = DestinationUtils.INSTANCE.duplicatedDestinations(
                    new ConcurrentHashMap<>(multiRoute));
            multiRoute.forEach((Integer idx, List<Waypoint> list) -> {
                boolean isLast = idx.equals(arrayOfRoutes[arrayOfRoutes.length - 1]);
                drawMultiRoute(idx, isLast, list, DestinationUtils.INSTANCE.hide(idx, list, currentlySelectedRoute, duplicateRoutes));
            });
        }

        else {
            List<Waypoint> waypoints = route != null ? route.getWaypoints() : null;

            if (waypoints == null || waypoints.isEmpty()) {
                return;
            }

            // The single route's end-flag layer comes from drawRouteMarker. This layer collects
            // the floor-switch icons, and addRoute adds it to routingGroup.
            ClusteredItemizedLayer<VTMMarker> layer = createMarkerLayer();
            layer.setzIndex(10);
            addRoute(0, true, waypoints, layer, false);
        }
        removeDefaultLocationMarker();
    }

    private synchronized void drawMultiRoute(int id, boolean last, @NonNull List<Waypoint> waypoints, boolean defaultHiddenState) {
        if (waypoints != null) {
            addRoute(id, last, waypoints, defaultHiddenState);
        }
    }

    /**
     * Draws the departure icon at oldWaypoint, where the route leaves the shown floor. The icon is
     * chosen by the new waypoint's transition type: elevators pick down, up or leave by comparing
     * floors, while escalator, hill and steps pick up or down, with equal floors counting as down.
     * Any other type draws nothing.
     */
    private void drawFloorSwitchingIcon(Waypoint oldWaypoint, Waypoint newWaypoint, ClusteredItemizedLayer<VTMMarker> layer) {
        boolean goingUp = oldWaypoint.getLocation().getFloor() < newWaypoint.getLocation().getFloor();

        Drawable flag = null;
        int colourResId = 0;
        switch (String.valueOf(newWaypoint.getTransitionType())) {
            case "elevator":
                if (oldWaypoint.getLocation().getFloor() > newWaypoint.getLocation().getFloor()) {
                    flag = ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_down);
                    colourResId = R.id.ld_routing_elevator_down_colour;
                } else if (oldWaypoint.getLocation().getFloor() < newWaypoint.getLocation().getFloor()) {
                    flag = ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_up);
                    colourResId = R.id.ld_routing_elevator_up_colour;
                } else {
                    flag = ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_leave);
                    colourResId = R.id.ld_routing_elevator_leave_colour;
                }
                break;

            case "escalator":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_escalator_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_escalator_down);
                colourResId = goingUp ? R.id.ld_routing_escalator_up_colour : R.id.ld_routing_escalator_down_colour;
                break;

            case "hill":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_down);
                colourResId = goingUp ? R.id.ld_routing_hill_up_colour : R.id.ld_routing_hill_down_colour;
                break;

            case "steps":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_down);
                colourResId = goingUp ? R.id.ld_routing_stairs_up_colour : R.id.ld_routing_stairs_down_colour;
                break;
        }

        // Only a layered drawable with a known colour layer can be tinted with the accent, so
        // anything else ends here with no icon.
        if (!(flag instanceof LayerDrawable) || colourResId == 0) {
            return;
        }

        LayerDrawable layerDrawable = (LayerDrawable) flag;

        Drawable drawableLayer = layerDrawable.findDrawableByLayerId(colourResId);

        String color = getAccentColor("#D23F30");

        drawableLayer.setTint(Color.parseColor(color));

        // addMarkerToLayer only draws when oldWaypoint is on the shown floor. When consecutive
        // waypoints are off the floor, only the one right after the last on-floor waypoint gets an
        // icon.
        addMarkerToLayer(layer, oldWaypoint, flag, MarkerSymbol.HotspotPlace.CENTER, true);
    }

    /**
     * The arrival counterpart, drawn at newWaypoint when the route comes back to the shown floor.
     * Elevators always use the leave icon here; the other types follow the same up or down choice.
     */
    private void drawOtherFloorSwitchingSymbol(Waypoint oldWaypoint, Waypoint newWaypoint, ClusteredItemizedLayer<VTMMarker> layer) {

        boolean goingUp = oldWaypoint.getLocation().getFloor() < newWaypoint.getLocation().getFloor();

        Drawable flag = null;
        int colourResId = 0;
        switch (String.valueOf(newWaypoint.getTransitionType())) {
            case "elevator":
                flag = ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_leave);
                colourResId = R.id.ld_routing_elevator_leave_colour;
                break;

            case "escalator":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_escalator_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_escalator_down);
                colourResId = goingUp ? R.id.ld_routing_escalator_up_colour : R.id.ld_routing_escalator_down_colour;
                break;

            case "hill":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_down);
                colourResId = goingUp ? R.id.ld_routing_hill_up_colour : R.id.ld_routing_hill_down_colour;
                break;

            case "steps":
                flag = goingUp ?
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_up) :
                        ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_down);
                colourResId = goingUp ? R.id.ld_routing_stairs_up_colour : R.id.ld_routing_stairs_down_colour;
                break;
        }

        if (!(flag instanceof LayerDrawable) || colourResId == 0) {
            return;
        }

        LayerDrawable layerDrawable = (LayerDrawable) flag;

        Drawable drawableLayer = layerDrawable.findDrawableByLayerId(colourResId);

        String color = getAccentColor("#D23F30");

        drawableLayer.setTint(Color.parseColor(color));

        addMarkerToLayer(layer, newWaypoint, flag, MarkerSymbol.HotspotPlace.CENTER, true);

    }

    public void addMarkerToDefaultLayer(GeoPoint geoPoint) {
        addMarkerToDefaultLayer(getDefaultMarker(geoPoint));
    }

    public void addMarkerToDefaultLayer(GeoPoint geoPoint, int floor) {
        addMarkerToDefaultLayer(getDefaultMarker(geoPoint, floor));
    }

    private void addMarkerToDefaultLayer(VTMMarker marker) {
        defaultMarkerLayer.setEnabled(true);
        // A marker that is already in the layer is not added again. Instead, every default-layer
        // marker's hidden state is updated for the current floor.
        if (!defaultMarkerLayer.contains(marker)) {
            defaultMarkerLayer.addItem(marker);
        } else {
            updateOtherMarker();
        }
    }

    @NonNull
    private VTMMarker getDefaultMarker(GeoPoint geoPoint) {
        return getDefaultMarker(geoPoint, getFloor());
    }

    /**
     * Uses the empty tag "", which removeDefaultLocationMarker() looks up to remove this marker.
     */
    private VTMMarker getDefaultMarker(GeoPoint geoPoint, int floor) {
        return getDefaultMarker(geoPoint, floor, "ic_map_default_marker", "", "", MarkerSymbol.HotspotPlace.BOTTOM_CENTER, 1);
    }

    @Nullable
    private VTMMarker getDefaultMarker(GeoPoint geoPoint, int floor, String identifier, String title, String tag, MarkerSymbol.HotspotPlace anchor, int priority) {

        // A cached marker with the same tag and drawable is moved, made visible and placed on the
        // floor. If the drawable differs, the old marker is removed and a new one is built.
        VTMMarker reuse = null;
        if (namedMarker.containsKey(tag)) {
            Pair<String, VTMMarker> mapPair = namedMarker.get(tag);
            if (mapPair.first.equals(identifier)) {
                reuse = mapPair.second;
                reuse.setPoint(geoPoint);
                reuse.resetAlpha();
                reuse.setFloor(floor);
                reuse.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
                return reuse;
            } else {
                removeDefaultLocationMarker(tag);
            }
        }

        // getIdentifier returns 0 for an unknown drawable name. That case removes any marker with
        // this tag and returns null.
        int identifierInt = context.getResources().getIdentifier(identifier, "drawable", context.getPackageName());
        if (identifierInt != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, identifierInt);

            // Only layered drawables with a colour layer are tinted with the accent; other
            // drawables are used as they are.
            if (drawable instanceof LayerDrawable) {
                LayerDrawable   layerDrawable = (LayerDrawable) drawable;
                Drawable colour        = layerDrawable.findDrawableByLayerId(R.id.ld_map_default_marker_colour);

                if (colour != null) {
                    colour.setTint(Color.parseColor(getAccentColor("#D23F30")));
                }
            }

            reuse = new VTMMarker(tag, title, "", geoPoint,
                    false, true, floor, tag, priority);
            // The default marker has no tap action. showMarker adds its own tap method after this
            // returns.
            reuse.removeMethodForTapInterface();
            reuse .setMarker(new MarkerSymbol(new AndroidBitmap(com.dratetro.app.android.dratetro.core.Utils.drawableToBitmap(drawable)), anchor));
            reuse.resetAlpha();
            reuse.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
            namedMarker.put(tag, new Pair<>(identifier, reuse));
            return reuse;
        } else {
            removeDefaultLocationMarker(tag);
        }
        return null;
    }

    public int getCurrentlySelectedRoute() {
        return currentlySelectedRoute;
    }

    public List<List<IRouteNode>> getCurrentMultiRoute() {
        return multiRouteAsRouteNodes;
    }

    public Context getContext() {
        // The current Activity, which is null when none is attached. The bridge emit calls receive
        // whatever this returns.
        return this.context.getCurrentActivity();
    }

    public int getFloor() {
        return floor;
    }

    /**
     * Only announces the floor. The shown floor changes when a MAP_FLOOR_CHANGE event reaches
     * onEvent, which calls loadMap.
     */
    void setFloor(int newFloor) {
        WritableMap map = new WritableNativeMap();
        map.putInt("floor", newFloor);
        MSREventBridgeModule.emitEventContextReadonly(context.getCurrentActivity(), com.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), map);
    }

    void setPosition(Location where, boolean addMarker) {
        if (this.userLocationController != null) {
            // Turns off position and rotation following, so the map stays where this call puts it.
            this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.NO);
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
        }
        if (where.getFloor() != floor) {
            setFloor(where.getFloor());
        }
        if (addMarker) {
            addMarkerToDefaultLayer(new GeoPoint(where.getLatitude(), where.getLongitude()), where.getFloor());
        }
        moveSmoothly(new LatLong(where.getLatitude(), where.getLongitude()));
    }

    void setRoomColor(String id, String rgba) {
        if (mapView == null) {
            return;
        }
        // Posted with a 1 ms delay to run after the current map work. If the room layer is gone by
        // then, nothing changes.
        mapView.map().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (roomLayer != null) {
                    roomLayer.updateStyle(id, new AreaStyle(org.oscim.backend.canvas.Color.parseColor(rgba)));

                    mapView.map().updateMap();
                }
            }
        }, 1);


    }

    private void removeAndClearRoutingGroupLayer() {
		if (mapView != null && mapView.map() != null && routingGroup != null) {
			mapView.map().layers().remove(routingGroup);
			// Emptying the group means each drawRouteOnMap starts from no path layers.
			// multiDestinationRouteLayer is emptied as well, but stays allocated.
			if (! routingGroup.layers.isEmpty()) {
				routingGroup.layers.clear();
			}
		}
		if (multiDestinationRouteLayer != null && multiDestinationRouteLayer.size() > 0) {
			multiDestinationRouteLayer.removeAllItems();
		}
    }

    private void moveTo(LatLong where, int floor) {
        moveTo(where, floor, null);
    }

    public void moveTo(LatLong where, int floor, boolean addMarker) {
        moveTo(where, floor, addMarker ? this.getDefaultMarker(new GeoPoint(where.latitude, where.longitude), floor) : null);
    }

    private void moveTo(@NonNull LatLong where, int onFloor, @Nullable VTMMarker marker) {
        // Placing a marker also marks the map as moved by the user, so following and sensor tilt
        // stop.
        if (marker != null) {
            this.addMarkerToDefaultLayer(marker);
            this.setUserDidMoveTheMap(true);
        }
        WritableMap map = new WritableNativeMap();
        map.putInt("floor", onFloor);
        // The floor event is sent only when the target floor differs from the one shown.
        if (this.floor != onFloor)
            MSREventBridgeModule.emitEventContextReadonly(this.context.getCurrentActivity(), com.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), map);
        moveSmoothly(where);
    }

    @Override
    public boolean isInsideIndoorMapBounds() {
        // check if current user position is inside of map bounds
        UserPosition userPosition = LocationProvider.Companion.getInstance(this.context).ofUser();
        if (mapInfo == null || userPosition == null) {
            return false;
        }

        return mapInfo.boundingBox.contains(new GeoPoint(userPosition.getLatitude(), userPosition.getLongitude()));
    }

    @Override
    public boolean isInsideIndoorMapBounds(@NonNull Location location) {

        return mapInfo.boundingBox.contains(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    public void removeDefaultLocationMarker() {
        removeDefaultLocationMarker("");
        if(poiLayer != null) {
            poiLayer.unsetActiveState();
        }
    }

    public void removeDefaultLocationMarker(String poiTag) {
        if (defaultMarkerLayer != null) {
            // A null tag is treated as "", the default location marker's tag. The layer is
            // repopulated even when no marker was found.
            VTMMarker defaultMarker = namedMarker.get(poiTag == null ? "" : poiTag) == null ? null : namedMarker.get(poiTag == null ? "" : poiTag).second;
            if (defaultMarker != null) {
                defaultMarkerLayer.removeItem(defaultMarker);
            }
            defaultMarkerLayer.repopulate();
        }
    }

    /**
     * Hides every default-layer marker that is not on the shown floor and shows the rest. For
     * example, after switching to floor 1, a marker on floor 2 is hidden and one on floor 1 is
     * shown.
     */
    private void updateOtherMarker() {
        for (int idx = 0; idx < defaultMarkerLayer.size(); idx++) {
            VTMMarker marker = defaultMarkerLayer.getItem(idx);
            marker.setHidden(marker.getFloor() != this.floor);
        }
        defaultMarkerLayer.repopulate();
    }

    public void filterPOIsByCategory(@Nullable String category) {
        // The category is stored even when there is no POI layer yet, so the completion callback
        // can apply it later.
        activeFilter = category;
        if(poiLayer == null){
            return;
        }
        if (category == null) {
            VTMMarkerFilter.unFilter(poiLayer);
        } else {
            // "FAVORITES_CATEGORY" selects favourites; any other value filters by that category
            // name, and null removes the filter.
            if (category.equals("FAVORITES_CATEGORY")) {
                VTMMarkerFilter.filter(this, mapView, poiLayer);
            } else {
                VTMMarkerFilter.filter(this.context, this, mapView, poiLayer, category);
            }
        }
        // Enables the layer that addPoiLayer disabled while a filter was active.
        poiLayer.setEnabled(true);

    }

    public void animateNewMapPosition(MapPosition newPosition) {
        if (mapView == null || mapView.map() == null) return;
		// Posted with no delay, so the animation starts after the current work. The view is
		// checked again because it may be dropped by then.
		mapView.map().postDelayed(() -> {
            if (mapView == null || mapView.map() == null || mapView.map().animator() == null) return;
			mapView.map().animator().animateTo(newPosition);
		}, 0);
    }

    /**
     * Inside the map bounds, moves to the controller's last position and floor when both are
     * known. Outside, with a current tag, moves to getPositionInsideMapBounds on the tag's floor.
     * The last branch uses the map file's centre. Each branch that moves clears the user-moved
     * flag.
     */
    public void centerCurrentPosition() {
        if (userLocationController == null) {
            return;
        }
        userLocationController.updateUserLocationLayer();
        userLocationController.resetCurrentWaypoint();

        if (this.isInsideIndoorMapBounds()) {
            if (userLocationController != null && userLocationController.latestPosition != null && userLocationController.latestFloor != null) {
                moveTo(userLocationController.latestPosition, userLocationController.latestFloor.intValue());
                this.userLocationController.setUserDidMoveTheMap(false);
            }
        } else if (userLocationController != null && DratetroManager.getInstance().getCurrentTag() != null) {
            moveTo(getPositionInsideMapBounds(), DratetroManager.getInstance().getCurrentTag().getFloor());
            this.userLocationController.setUserDidMoveTheMap(false);
        } else if (this.mapInfo != null && mapView != null) {
            LatLong newPoint = new LatLong(mapInfo.mapCenter.lat, mapInfo.mapCenter.lon);
            moveTo(newPoint, userLocationController != null ? userLocationController.latestFloor.intValue() : DratetroManager.getInstance().getCurrentTag().getFloor());
            if (userLocationController != null) {
                this.userLocationController.setUserDidMoveTheMap(false);
            }
        }
    }

    /**
     * Falls back in order: the user's position when inside the map bounds, the tag's location, the
     * map file centre, the camera position, and finally latitude 0, longitude 0.
     */
    public LatLong getPositionInsideMapBounds() {
        if (isInsideIndoorMapBounds() && userLocationController != null)
            return userLocationController.latestPosition;

        if (DratetroManager.getInstance().getCurrentTag() != null) {
            return DratetroManager.getInstance().getCurrentTag().getLocation();
        } else if(this.mapInfo != null && this.mapView != null) {
            return new LatLong(mapInfo.mapCenter.lat, mapInfo.mapCenter.lon);
        } else if (this.mapView != null) {
            return new LatLong(mapView.map().getMapPosition().getLatitude(), mapView.map().getMapPosition().getLongitude());
        }

        return new LatLong(0, 0);
    }

    public void setUserDidMoveTheMap(boolean didMove) {
        if (userLocationController != null) {
            userLocationController.setUserDidMoveTheMap(didMove);
        }
    }

    @Override
    public void onDropViewInstance(@NonNull MapView view) {
        // With two views alive the count is 2, so the first drop only lowers it. The second drop
        // sees 1 and releases the map state.
        if(INSTANCE_COUNT == 1) { //only one instance left
            this.drop();
            super.onDropViewInstance(view);
        }
        INSTANCE_COUNT--;
    }

    private void drop() {
    	// Does nothing when there is no view, or when no map file was ever loaded for it.
    	if (this.mapView == null || this.firstStart) {
    		return;
    	}
        this.mapView.onDestroy();
        this.userLocationController = null;
        this.mCache = null;
        this.dratetroMap = null;
        this.dratetroBaseMap = null;
        this.surroundingTileLayer = null;
        this.poiLayer = null;

        if(this.roomLayerTilesource!=null){
            this.roomLayerTilesource.dispose();
        }
        if (this.roomLayer != null) {
            this.roomLayer.removeAllItems();
            this.roomLayer = null;
        }

        this.roomLayerTilesource = null;

        this.surroundingLabelLayer = null;
        this.surroundingTileSource = null;


        this.dratetroLabelLayer = null;
        this.dratetroBuildings = null;

        this.userLocationController = null;
        this.gestureRecognizer = null;
        this.multiDestinationRouteLayer = null;

        this.mapView = null;
        // Stops bridge events from reaching this manager. init registers it again for the next
        // view.
        MSREventBridgeModule.getInstance(this.context).unregister(this);

    }

    @NonNull
    @Override
    protected MapView createViewInstance(@NonNull ThemedReactContext reactContext) {

        INSTANCE_COUNT++;

        // A second view replaces the first one, whose map state is released before the new MapView
        // is created.
        if (this.mapView != null) {
            this.drop();
        }
        this.mapView = new MapView(this.context);
        this.firstStart = true;
        // lifecycle listener
        WeakReference<MapviewManager> myContainer = new WeakReference<MapviewManager>(this);
        this.context.addLifecycleEventListener(this);


        // client manager
        this.clientManager = DratetroManager.getInstance();
        // Registers this manager as the map data provider for bounds checks before init loads any
        // map.
        this.clientManager.setMapDataProvider(this);
        // addRoom skips every room while this is null, so it is created before init starts loading
        // rooms.
        this.gestureRecognizer = new RoomGestureRecognizer(this.context);

        this.init();

        if (this.clientManager.getCurrentTag() != null) {

            new VTMMarkerFilter(this.mapView.map());
            // The image type is read after init has started the POI and room loads, whose
            // callbacks read it later.
            this.mapImageType = DataHub.getDataHub(this.context).getMapImageType(this.clientManager.getCurrentTag().getBuildingID());

            WritableMap map = new WritableNativeMap();
            map.putInt("floor", this.clientManager.getCurrentTag().getFloor());
            // Announces the tag's floor through MAP_FLOOR_CHANGE.
            MSREventBridgeModule.emitEventContextReadonly(this.getContext(), com.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), map);
        }

        new LongPressController(this.context, myContainer);
        // Runs last, when the view, its layers and floor 0 are set up.
        if (onMapReady != null) onMapReady.run();

        return this.mapView;
    }

    public void updateRouting() {
        // Acts only when no route is set. The preview is posted to the main looper so it runs
        // after the current work finishes.
        if (this.route == null && this.multiRoute == null) {
            this.route = RouteEngine.Companion.getRoute();
            this.drawRouteOnMap();
            // Preview updated route
            new Handler(Looper.getMainLooper()).post(this::previewRoute);
        }
    }

    public void setPivot(float x, float y) {
        this.mapView.map().viewport().setMapViewCenter(x, y);
    }

    public void showMarker(Location location, String identifier, String title, String tag) {
        if (defaultMarkerLayer == null) {
            initDefaultMarkerLayer();
        }
        if (location.getFloor() != floor) {
            return;
        }
        // Markers on another floor are ignored. Others are centred on the point, use cluster
        // priority 0 and are cached by tag.
        VTMMarker marker = getDefaultMarker(new GeoPoint(location.getLatitude(), location.getLongitude()),
                location.getFloor(), identifier, title, tag, MarkerSymbol.HotspotPlace.CENTER, 0);
        if (marker != null && !defaultMarkerLayer.contains(marker)) {
            TicketTouchEmitter emitter = new TicketTouchEmitter(context);
            try {
                // Tapping the marker calls TicketTouchEmitter.onTap with the tag, found by
                // reflection. If that method is missing, the marker has no tap action.
                marker.addMethodForTapInterface(TicketTouchEmitter.class.getDeclaredMethod("onTap", String.class),
                        emitter, new String[]{tag});
            } catch (NoSuchMethodException e) {
                // marker stays without tap handler
            }
            defaultMarkerLayer.addItem(marker);
        }
        defaultMarkerLayer.setEnabled(true);
        defaultMarkerLayer.repopulate();
    }

    public void updateMarker(String tag) {
        // Works from the deferred surrogates of the shown floor. For each marker found, its
        // favourite state is asked for again and its label or marker is updated.
        List<TouchableVTMMarker> markers = findMarker(tag, false);
        if (markers.size() > 0) {
            for (TouchableVTMMarker marker : markers) {
                MapImageSurrogate surrogate = getOrCreateSurrogate(tag, marker);
                surrogate.setFavorite(false);
                DestinationsListProvider destinationsListProvider = (DestinationsListProvider) DestinationsListProvider.Companion.getInstance(this.context);

                SimpleObserver<Frontend.Favourite> simpleObserver = new SimpleObserver<Frontend.Favourite>() {
                    @Override
                    public void onNext(@NonNull Frontend.Favourite favourite) {
                        // A favourite is shown as a marker, so its room text label is removed.
                        if (surrogate.getDratetroId().equals(favourite.getDestination().getTag())) {
                            surrogate.setFavorite(true);
                            if (surrogate.getConnectedTextItem() != null && roomLayer!=null) {
                                LocalDrawable room = roomLayer.getDrawable(surrogate.getDratetroId());
                                if (room != null) {
                                    room.setTextItemWrapper(null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        surrogate.getVtmMarker(true);
                        // A room that is not a favourite gets its text label back. drawMarker then
                        // decides between label and marker again.
                        if (!surrogate.isFavorite() && surrogate.getConnectedTextItem() != null) {
                            LocalDrawable room = roomLayer.getDrawable(surrogate.getDratetroId());
                            if (room != null) {
                                room.setTextItemWrapper(surrogate.getConnectedTextItem());
                            }
                        }
                        drawMarker(surrogate);
                        mapView.map().updateMap();
                    }
                };
                destinationsListProvider.loadSavedDestination(simpleObserver, clientManager.getCurrentTag().getBuildingID().longValue(), marker.getDratetroId());
            }
        }
    }

    public LinkedList<TouchableVTMMarker> findMarker(String dratetroId, boolean inPoiLayer) {
        LinkedList<TouchableVTMMarker> markers = new LinkedList<>();
        // With inPoiLayer set, it searches the markers already in the POI layer. Otherwise it
        // returns the deferred surrogate's marker for that id, if there is one.
        if (inPoiLayer && poiLayer != null) {
            // The layer's uid is the marker's image; the tag is its dratetro id.
            for (VTMMarker poiMarker : this.poiLayer.getmItemList()) {
                if (dratetroId.equals(poiMarker.getDratetroId())) {
                    markers.add((TouchableVTMMarker) poiMarker);
                }
            }
        } else {
            MapImageSurrogate surrogate = this.deferredMarker.get(dratetroId);
            if (surrogate != null) {
                markers.add(surrogate.getVtmMarker(false));
            }
        }

        return markers;
    }

    public void highlightMarker(String tag) {
        if (poiLayer != null)  {
            LinkedList<TouchableVTMMarker> markers = this.findMarker(tag, true);

            if (markers.size() > 0) {
                // Only the first match is passed to setAvoidClusteronInteraction, even when
                // several POI markers share the tag.
                VTMMarker highlightedMarker = markers.getFirst();
                this.poiLayer.setAvoidClusteronInteraction(highlightedMarker);
            }
        }

    }

    void setTilt(float degrees) {

        MapPosition mapPosition = new MapPosition();
        this.mapView.map().getMapPosition(this.mapView.map().animator().isActive(), mapPosition);
        // Values are compared exactly, so a new animation starts only for a changed value.
        if (degrees != mapPosition.getTilt()) {
            mapPosition.setTilt(degrees);
            this.animateNewMapPosition(mapPosition);
        }
    }

    void setRotation(float degrees) {

        MapPosition mapPosition = new MapPosition();
        this.mapView.map().getMapPosition(this.mapView.map().animator().isActive(), mapPosition);
        if (degrees != mapPosition.getBearing()) {
            mapPosition.setBearing(degrees);
            this.animateNewMapPosition(mapPosition);
        }
    }

    /**
     * Fits the camera to the route's waypoints on the shown floor. Example: three such waypoints
     * between latitudes 49.1 and 49.2 give a box over that span, widened by extendMeters and
     * extendMargin. With none on this floor the minimum stays above the maximum, the box is null,
     * and no animation runs.
     */
    private void previewRoute() {
        Frontend.Route currentRoute = this.route;
        if (currentRoute == null && multiRoute != null) {
            currentRoute = multiRouteToWaypoints();
        }

        double northWestLatitude = Double.MAX_VALUE;
        double northWestLongitude = Double.MAX_VALUE;
        double southEastLatitude = -Double.MAX_VALUE;
        double southEastLongitude = -Double.MAX_VALUE;

        int desiredFloor = 0;

        if (currentRoute != null && !currentRoute.getWaypoints().isEmpty()) {
            for (Waypoint wp : currentRoute.getWaypoints()) {
                if (wp.getLocation().getFloor() == this.floor) {
                    northWestLatitude  = Math.min(northWestLatitude, wp.getLocation().getLatitude());
                    northWestLongitude = Math.min(northWestLongitude, wp.getLocation().getLongitude());
                    southEastLatitude  = Math.max(southEastLatitude, wp.getLocation().getLatitude());
                    southEastLongitude = Math.max(southEastLongitude, wp.getLocation().getLongitude());
                }
            }

            // The target floor is the floor of the route's first waypoint. With no route it stays
            // 0.
            desiredFloor = currentRoute.getWaypoints().get(0)
                    .getLocation().getFloor();
        }

        BoundingBox boundingBox = northWestLatitude > southEastLatitude ? null : new BoundingBox(
                northWestLatitude,
                northWestLongitude,
                southEastLatitude,
                southEastLongitude
        ).extendMeters(15).extendMargin(2, 2, 50, 20);

        Runnable postToggle = new Runnable() {
            @Override
            public void run() {
                if (mapView == null || mapView.map() == null || boundingBox == null) {
                    return;
                }
                mapView.map().animator().animateTo(boundingBox);
            }
        };

        final int targetFloor = desiredFloor;
        Runnable setFloor = new Runnable() {
            @Override
            public void run() {
                setFloor(targetFloor);
            }
        };

        // When the start is on another floor, the floor event is sent after 500 ms and the box
        // animation runs again after 1000 ms. The box still comes from the floor shown when this
        // method ran.
        if (desiredFloor != getFloor()) {
            mapView.map().postDelayed(setFloor, 500);
            mapView.map().postDelayed(postToggle, 1000);
        }

        // Following is turned off so the location controller doesn't move the camera away from the
        // preview.
        this.setFollowUser(false);

        postToggle.run();

    }

    private Frontend.Route multiRouteToWaypoints() {
        List<Waypoint> waypoints = new ArrayList<>();
        java.util.Map<Integer, List<Waypoint>> routes = this.multiRoute;
        if (routes != null) {
            // Appends each leg's waypoints in the map's iteration order.
            routes.forEach((Integer idx, List<Waypoint> list) -> waypoints.addAll(this.multiRoute.get(idx)));
        }
        return new Frontend.Route(waypoints);
    }

    /**
     * Locking stops rotation following and marks the map as moved. Unlocking turns following on
     * again and turns the map to the controller's rotation.
     */
    void lockRotation(boolean locked) {
        if(locked){
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
            this.userLocationController.setUserDidMoveTheMap(true);
        } else {
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.AUTO);
            this.userLocationController.setUserDidMoveTheMap(false);
            this.setRotation(this.userLocationController.getRotation());
        }
    }

    void animateRoutingEnd() {
        if (this.route != null) {
            MapPosition mapPosition = new MapPosition();
            mapView.map().getMapPosition(mapView.map().animator().isActive(), mapPosition);
            mapPosition.setTilt(0);
            // Reads the last waypoint of the route, so it must run before the routing end events
            // clear route.
            Location loc = this.route.getWaypoints().get(this.route.getWaypoints().size() - 1).getLocation();
            mapPosition.setPosition(loc.getLatitude(), loc.getLongitude());
            mapView.map().animator().animateTo(mapPosition);
        }
    }

    void animateRoutingStart(Location current, Location next) {
        // make sure the map follows the user again
        this.userLocationController.setUserDidMoveTheMap(false);

        // The bearing is the negated azimuth between the two locations, so the map turns to face
        // the next point.
        float  rotation  = (float) -GeodeticUtils.INSTANCE.azimuth(next, current);
        MapPosition mapPosition = new MapPosition();
        mapView.map().getMapPosition(mapView.map().animator().isActive(), mapPosition);
        mapPosition.setPosition(current.getLatitude(), current.getLongitude());
        mapPosition.setScale(1048576);
        mapPosition.setBearing(rotation);
        mapPosition.setTilt(DRATETRO_VTM_ROUTING_TILT);

        Runnable setPosition = () ->
                mapView.map().animator().animateTo(mapPosition);

        // When the start is on another floor, loadMap first switches floors and the camera move is
        // posted 500 ms later. The callback is reset so the new floor's markers are counted from
        // zero.
        if(current.getFloor() != getFloor()) {
            poisAndRoomsMapImageCallback.reset();
            loadMap(current.getFloor());
            mapView.map().postDelayed(setPosition, 500);
        } else {
            setPosition.run();
        }

        // A one-time listener: on the first ANIM_END it turns on position following, forces the
        // start position when CPS wireless is off, and then unbinds itself. Rotation events until
        // then are forwarded to onBearingChanged.
        mapView.map().events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition mapPosition) {
                if(e == Map.ANIM_END){
                    userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.AUTO);

                    if (!isCPSWirelessActive())
                        forcePosition(new LatLong(current.getLatitude(), current.getLongitude()), current.getFloor());

                    setFollowUser(false);

                    mapView.map().events.unbind(this);
                } else if( e == Map.ROTATE_EVENT){
                    onBearingChanged(mapPosition.getBearing());
                }
            }
        });
    }

    @ReactProp(name = "zoomMin")
    public void setZoomMin(MapView mapView, int minZoom) {
        mapView.map().viewport().setMinZoomLevel(minZoom);
    }

    @ReactProp(name = "zoomMax")
    public void setZoomMax(MapView mapView, int maxZoom) {
        mapView.map().viewport().setMaxZoomLevel(maxZoom);
    }

    @ReactProp(name = "zoom")
    public void setZoom(MapView mapView, int zoom) {
        MapPosition mapPosition = new MapPosition();
        mapView.map().getMapPosition(mapView.map().animator().isActive(), mapPosition);
        // Only the zoom changes; the position, bearing and tilt are kept. The change is applied at
        // once, without animation.
        mapPosition.setZoom(zoom);
        mapView.map().setMapPosition(mapPosition);
    }

    @ReactProp(name = "complexExtrusion")
    public void setComplexExtrusion(MapView mapView, boolean active) {
        // Static, so it applies to all managers. It takes effect the next time
        // addIndoorExtrusionLayer runs, on a floor change.
        BUILDING_COMPLEX_INDOOR_EXTRUSION = active;
    }

    public boolean isInEditMode() {
        return false;
    }

    synchronized void addRoute(int id, boolean last, @NonNull List<Waypoint> points, boolean defaultHiddenState) {
        // A null list throws NullPointerException here.
        Preconditions.checkNotNull(points);

        if (this.multiDestinationRouteLayer == null) {
            // Created only on first use and kept until drop().
            this.multiDestinationRouteLayer = createMarkerLayer();
            this.multiDestinationRouteLayer.setzIndex(10);
        }

        this.addRoute(id, last, points, multiDestinationRouteLayer, defaultHiddenState);
    }

    private synchronized void addRoute(int routeId, boolean lastRoute, List<Waypoint> waypoints, ClusteredItemizedLayer<VTMMarker> layer, boolean defaultHiddenState) {
        Timber.d("Adding route %d to map [%b]", routeId, lastRoute);

        // The group is taken off the map while its layers are rebuilt, and added again at the end.
        if (this.routingGroup != null) {
            mapView.map().layers().remove(this.routingGroup);
        }

        LineStyle lineStyle;
        LineStyle borderLineStyle;

        int buildingId = DratetroManager.getInstance().getCurrentTag().getBuildingID().intValue();
        GuideContentProvider contentProvider = GuideContentProvider.Companion.getInstance(this.context, null);
        String buildingColor = contentProvider.getAccentColor(buildingId);

        // With an accent color, the route uses that color and a border made by mixing it half and
        // half with black. Without one, the default pair is used.
        if (buildingColor != null) {
            int foregroundColor = Color.parseColor(new com.dratetro.app.android.dratetro.base.Utils().rgba2argb(buildingColor));

            lineStyle = LineStyle.builder().fixed(true).color(foregroundColor).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).strokeWidth(ROUTING_PATH_WIDTH).build();
            borderLineStyle = LineStyle.builder().fixed(true).color(ColorUtils.blendARGB(foregroundColor, Color.BLACK, 0.5f)).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).repeatGap(1000).strokeWidth(35).build();
        } else {
            lineStyle = this.defaultHighlightStyle;
            borderLineStyle = this.defaultHighlightBorderStyle;
        }

        PathLayer activePathLayer = new PathLayer(mapView.map(), lineStyle);
        Utils.applyVerticalOffset(getFloor(), activePathLayer);
        activePathLayer.setzIndex(8);

        PathLayer inactiveSegmentPathLayer = new PathLayer(mapView.map(), grayLineStyle);
        Utils.applyVerticalOffset(getFloor(), inactiveSegmentPathLayer);
        inactiveSegmentPathLayer.setzIndex(6);

        PathLayer activePathBorderPathLayer = new PathLayer(mapView.map(), borderLineStyle);
        Utils.applyVerticalOffset(getFloor(), activePathBorderPathLayer);
        activePathBorderPathLayer.setzIndex(7);

        PathLayer inactiveSegmentBorderPathLayer = new PathLayer(mapView.map(), borderLineGrayStyle);
        Utils.applyVerticalOffset(getFloor(), inactiveSegmentBorderPathLayer);
        inactiveSegmentBorderPathLayer.setzIndex(5);

        LineStyle dashedLineStyle = LineStyle.builder().fixed(false).color(Color.parseColor("#ff979797")).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).stipple(30).stippleWidth(10.0f).stippleColor(0).roundStipple(true).strokeWidth(10.0f).build();

        PathLayer dashedPathLayer = new PathLayer(mapView.map(), dashedLineStyle);
        Utils.applyVerticalOffset(getFloor(), dashedPathLayer);
        dashedPathLayer.setzIndex(8);


        LineStyle dashedLineBackgroundStyle = LineStyle.builder().fixed(true).color(ColorUtils.blendARGB(lineStyle.color, Color.BLACK, 0.5f)).join(Paint.Cap.ROUND).cap(Paint.Cap.ROUND).stipple(60).stippleWidth(15.0f).stippleColor(0).roundStipple(true).strokeWidth(16.0f).build();

        PathLayer dashedPathLayerBackground = new PathLayer(mapView.map(), dashedLineBackgroundStyle);
        Utils.applyVerticalOffset(getFloor(), dashedPathLayerBackground);
        dashedPathLayerBackground.setzIndex(7);

        Utils.applyVerticalOffset(getFloor(), layer);

        this.routingGroup.layers.add(inactiveSegmentBorderPathLayer);
        this.routingGroup.layers.add(activePathBorderPathLayer);
        this.routingGroup.layers.add(inactiveSegmentPathLayer);
        this.routingGroup.layers.add(activePathLayer);
        this.routingGroup.layers.add(dashedPathLayerBackground);
        this.routingGroup.layers.add(dashedPathLayer);

        // A route with a single waypoint starts its dashed line at the user's current position,
        // when there is one.
        if(waypoints.size() == 1) {
            // single waypoint: connect the current user position with a dashed line
            UserPosition currentUserPos = LocationProvider.Companion.getInstance(this.context).ofUser(true);
            if(currentUserPos != null) {
                GeoPoint currentPosition = new GeoPoint(currentUserPos.getLatitude(), currentUserPos.getLongitude());
                dashedPathLayer.addPoint(currentPosition);
                dashedPathLayerBackground.addPoint(currentPosition);
            }
        }

        int i = 0;
        boolean newLevel = false;
        for (Waypoint waypoint : waypoints) {
            // The next waypoint is only looked up while i < size - 2. Example: with five
            // waypoints, indices 0 to 2 have a next waypoint, and 3 and 4 get null.
            Waypoint nextWaypoint = i < waypoints.size()-2 ? waypoints.get(i + 1) : null;
            if (waypoint.getLocation().getFloor() == getFloor()) {

                // Coming back to the shown floor after waypoints on other floors: the arrival
                // symbol is drawn and new path layers begin. Without that, the line would join the
                // exit and re-entry points straight across.
                if (newLevel) {
                    newLevel = false;
                    drawOtherFloorSwitchingSymbol(waypoints.get(i - 1), waypoint, layer);

                    activePathLayer = new PathLayer(mapView.map(), lineStyle);
                    Utils.applyVerticalOffset(getFloor(), activePathLayer);
                    activePathLayer.setzIndex(8);

                    inactiveSegmentPathLayer = new PathLayer(mapView.map(), grayLineStyle);
                    Utils.applyVerticalOffset(getFloor(), inactiveSegmentPathLayer);
                    inactiveSegmentPathLayer.setzIndex(6);

                    activePathBorderPathLayer = new PathLayer(mapView.map(), borderLineStyle);
                    Utils.applyVerticalOffset(getFloor(), activePathBorderPathLayer);
                    activePathBorderPathLayer.setzIndex(7);

                    inactiveSegmentBorderPathLayer = new PathLayer(mapView.map(), borderLineGrayStyle);
                    Utils.applyVerticalOffset(getFloor(), inactiveSegmentBorderPathLayer);
                    inactiveSegmentBorderPathLayer.setzIndex(5);
                    this.routingGroup.layers.add(inactiveSegmentBorderPathLayer);
                    this.routingGroup.layers.add(activePathBorderPathLayer);
                    this.routingGroup.layers.add(inactiveSegmentPathLayer);
                    this.routingGroup.layers.add(activePathLayer);
                }

                GeoPoint geoPoint = new GeoPoint(waypoint.getLocation().getLatitude(), waypoint.getLocation().getLongitude());
                // Virtual waypoints, and waypoints just before one, go to the dashed line. They
                // are drawn only while the first route is selected (currentlySelectedRoute is 0).
                if (waypoint.isVirtual() || (nextWaypoint != null && nextWaypoint.isVirtual())) {
                    if (currentlySelectedRoute == 0) {
                        Timber.v("Adding %s as route waypoint to dashed segment", geoPoint);
                        dashedPathLayer.addPoint(geoPoint);
                        dashedPathLayerBackground.addPoint(geoPoint);
                        if(nextWaypoint != null && !nextWaypoint.isVirtual()) {
                            GeoPoint nextGeoPoint = new GeoPoint(nextWaypoint.getLocation().getLatitude(), nextWaypoint.getLocation().getLongitude());
                            Timber.v("Adding %s as route waypoint to dashed segment", nextGeoPoint);
                            dashedPathLayer.addPoint(nextGeoPoint);
                            dashedPathLayerBackground.addPoint(nextGeoPoint);
                        }
                    }
                } else {
                    // Other waypoints use the accent style when this route is the selected one,
                    // and the gray style otherwise.
                    if (routeId == currentlySelectedRoute) {
                        Timber.v("Adding %s as route waypoint to active segment", geoPoint);
                        activePathLayer.addPoint(geoPoint);
                        activePathBorderPathLayer.addPoint(geoPoint);
                    } else {
                        Timber.v("Adding %s as route waypoint to inactive segment", geoPoint);
                        inactiveSegmentPathLayer.addPoint(geoPoint);
                        inactiveSegmentBorderPathLayer.addPoint(geoPoint);
                    }
                }
            } else {
                // A waypoint on another floor asks for a departure icon at the waypoint before it.
                // The icon appears only when that earlier waypoint is on the shown floor.
                if (waypoints.size() > i - 1 && i >= 1) {
                    drawFloorSwitchingIcon(waypoints.get(i - 1), waypoint, layer);
                }
                newLevel = true;
            }
            i++;
        }

        // Multi-routes with at least two legs get a lettered marker at every leg's end. A single
        // route gets the flag at its last waypoint.
        if (lastRoute) {
            if (multiRoute != null && multiRoute.size() >= 2) {
                drawRouteIntermediateMarker(routeId, waypoints, defaultHiddenState);
            } else {
                drawRouteMarker(waypoints);
            }
        } else {
            drawRouteIntermediateMarker(routeId, waypoints, defaultHiddenState);
        }
        // The marker layer is added after the path layers so it draws on top of them. The paths
        // then compute their geometry from the points added above.
        this.routingGroup.layers.add(layer);
        mapView.map().layers().add(routingGroup);
        for (Layer layer2 : this.routingGroup.layers) {
            if (layer2 instanceof PathLayer) {
                ((PathLayer) layer2).updatePoints();
            }
        }
    }

    private void addMarkerToLayer(ClusteredItemizedLayer layer, Waypoint waypoint, Drawable drawable) {
        addMarkerToLayer(layer, waypoint, drawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
    }

    /**
     * Returns null and draws nothing when the waypoint is on another floor. Each marker gets a new
     * Object as its uid and the waypoint's tag.
     */
    private VTMMarker addMarkerToLayer(ClusteredItemizedLayer<VTMMarker> layer, Waypoint waypoint, Drawable drawable, MarkerSymbol.HotspotPlace anchor, boolean usePath) {
        if (waypoint.getLocation().getFloor() != getFloor()) {
            return null;
        }
        VTMMarker marker = new VTMMarker(
                new Object(),
                "",
                "",
                new GeoPoint(waypoint.getLocation().getLatitude(), waypoint.getLocation().getLongitude()),
                false, true, waypoint.getLocation().getFloor(), waypoint.getTag());

        AndroidBitmap symbol = new AndroidBitmap(com.dratetro.app.android.dratetro.core.Utils.drawableToBitmap(drawable));

        marker.setMarker(new MarkerSymbol(symbol, anchor, usePath));
        marker.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
        marker.resetAlpha();

        layer.addItem(marker);
        return marker;
    }

    private void drawRouteIntermediateMarker(int id, List<Waypoint> waypoints, boolean hide) {
        if (!waypoints.isEmpty()) {
            Waypoint wayPoint = waypoints.get(waypoints.size() - 1);
            // The letter follows the ASCII order, starting at 'A' for id 0, so id 2 gives 'C'. It
            // repeats every 26 ids.
            char label = (char) (((id + 1) % 26) + 64);

            int color   = Color.parseColor(this.getAccentColor("#d13f31"));
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), Images.createMultirouteMarker(context, String.valueOf(label), 0xFFFFFFFF, color, color));
            VTMMarker marker = addMarkerToLayer(
                    multiDestinationRouteLayer,
                    wayPoint,
                    drawable, MarkerSymbol.HotspotPlace.CENTER, true);
            if (marker != null) {
                marker.setHidden(hide);
            }
            // The lettered layer is added to the group only once, however many legs use it.
            if (!routingGroup.layers.contains(multiDestinationRouteLayer)) {
                this.routingGroup.layers.add(multiDestinationRouteLayer);
            }
        }
    }

    private void drawRouteMarker(List<Waypoint> waypoints) {
        if (!waypoints.isEmpty()) {
            ClusteredItemizedLayer<VTMMarker> layer = createMarkerLayer();

            // The flag layer is offset by the last waypoint's floor. addMarkerToLayer still draws
            // the flag only when that floor is the one shown.
            Utils.applyVerticalOffset(waypoints.get(waypoints.size() - 1).getLocation().getFloor(), layer);
            layer.setzIndex(10);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_flag);
            // Only a layered flag drawable can be tinted with the accent. Any other drawable is
            // logged and used untinted.
            if (drawable instanceof LayerDrawable) {
                LayerDrawable   layerDrawable = (LayerDrawable) drawable;
                Drawable colour        = layerDrawable.findDrawableByLayerId(R.id.ld_flag_colour);
                String          accentColor   = this.getAccentColor("#D23F30");
                colour.setTint(Color.parseColor(accentColor));
            } else {
                Timber.e("Destination marker drawable of unexpected type!");
            }
            addMarkerToLayer(layer, waypoints.get(waypoints.size() - 1), drawable);
            this.routingGroup.layers.add(layer);

        }
    }

    public void poiTapped(VTMMarker marker) {
        WritableMap map = new WritableNativeMap();
        // Sends the marker's dratetro id as poiTag in a POI_TAPPED event.
        map.putString("poiTag", marker.getDratetroId());
        MSREventBridgeModule.emitEventContextReadonly(this.getContext(), com.dratetro.base.data.Event.Key.POI_TAPPED.getKey(), map);

    }

    public void unhighlightMarker() {
        if(poiLayer != null) {
            poiLayer.unsetActiveState();
        }

    }

    public void setRoute(Frontend.Route route) {
        this.route = route;
    }

    public boolean isMultiRoute() {
        return multiRoute != null;
    }

    void getPosition(Promise promise) {
        // Rejects the promise until a map exists. Otherwise it resolves with the camera centre on
        // the shown floor and the map's bearing.
        if (mapView == null || mapView.map() == null || mapView.map().getMapPosition() == null) {
            promise.reject(new Exception("Mapview not yet avaiable"));
            return;
        }
        MapPosition position = new MapPosition();
        mapView.map().getMapPosition(mapView.map().animator().isActive(), position);
        GeoPoint geoPoint = position.getGeoPoint();
        Location location = new Location(geoPoint.getLatitude(), geoPoint.getLongitude(), getFloor());
        WritableMap locationMap = com.bririrex.util.Utils.Companion.toMap(location);

        WritableMap result = new WritableNativeMap();
        result.putMap("location", locationMap);
        result.putDouble("rotation", mapView.map().getMapPosition().bearing);
        promise.resolve(result);
    }

    private void initUserLocation() {
        // Does nothing without a known user position, so the controller is then first created by a
        // later call with a position.
        UserPosition userPositionInstance = LocationProvider.Companion.getInstance(this.context).ofUser();
        if(userPositionInstance != null){
            initUserLocation(new LatLong(userPositionInstance.getLatitude(), userPositionInstance.getLongitude()), userPositionInstance.getFloor());
        }
    }

    @Override
    public boolean isLimitedToMapBounds() {
        return this.limitedToMapBounds;
    }

    /**
     * Limiting needs dratetroMap backed by a map file. Turning it off restores whole-world limits.
     */
    public void limitToLocalBounds(boolean limitedToMapBounds) {
        this.limitedToMapBounds = limitedToMapBounds;
        if (limitedToMapBounds) {
            this.mapView.map().viewport().setMapLimit(((MapFileTileSource) this.dratetroMap.getTileSource()).getMapInfo().boundingBox);
        } else {
            // Whole-world limits, from -90 to 90 latitude and -180 to 180 longitude.
            this.mapView.map().viewport().setMapLimit(new BoundingBox(-90L, -180L, 90L, 180L));
        }
    }

    public void hidePOIs() {
        if (this.poiLayer != null) {
            // Routing mode, also used while a route is shown, is how POIs are hidden here.
            // showPOIs switches it off again.
            this.poiLayer.setRoutingMode(true);
            this.poiLayer.repopulate();
            mapView.map().updateMap();
        }
    }

    public void hideRoomLabel() {
        if (this.roomLayer != null) {
            this.roomLayer.setTextLayerEnabled(false);
            this.roomLayer.setEnabled(false);
        }
        // The flag is kept even without a room layer, so a layer created later starts with labels
        // hidden.
        this.roomTextLayerEnabled = false;
    }

    public void showPOIs() {
        if (this.poiLayer != null) {
            this.poiLayer.setRoutingMode(false);
            this.poiLayer.repopulate();
            mapView.map().updateMap();
        }
    }

    public void showRoomLabel() {
        if (this.roomLayer != null) {
            this.roomLayer.setTextLayerEnabled(true);
            this.roomLayer.setEnabled(true);
        }
        this.roomTextLayerEnabled = true;
    }

    void forcePosition(LatLong position, int floor) {
        // The position and floor go to CPS first, and the controller then redraws the user on that
        // floor.
        DratetroManager.getInstance().getCps().forcePosition(new LatLong(position.latitude, position.longitude), false);
        DratetroManager.getInstance().getCps().forceFloor(floor);
        this.userLocationController.onFloorChanged(floor);
        this.userLocationController.updateUserLocationLayer();
    }

    public void setFollowUser(boolean followUser) {
        if (userLocationController != null) {
            if (followUser) {
                // Turning following on first centres the map on the user. Turning it off stops
                // both position and rotation following.
                this.centerCurrentPosition();
                this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.AUTO);
                this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.AUTO);
            } else {
                this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.NO);
                this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
            }
        }
    }

    public boolean isRoutingActive() {
        return routingIsActive;
    }

    public boolean isCPSWirelessActive() {
        // Only reports whether the Bluetooth adapter is enabled.
        return DratetroManager.getInstance().isBluetoothAdapterEnabled();
    }

    public UserLocationController getUserLocationController() {
        return this.userLocationController;
    }


    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NotNull
    @Override
    public MapBoundingBox getMapBoundingBox() {
        // Needs mapInfo from the first successful floor load.
        return new MapBoundingBox(
                mapInfo.boundingBox.getMinLatitude(),
                mapInfo.boundingBox.getMinLongitude(),
                mapInfo.boundingBox.getMaxLatitude(),
                mapInfo.boundingBox.getMaxLongitude()
        );
    }

    // Map Listeners

    // map was moved
    @Override
    public void onMapEvent(Event event, MapPosition mapPosition) {
        // Move and rotate events mark the map as moved by the user, which stops following and
        // sensor tilt.
        if(event == Map.ROTATE_EVENT || event == Map.MOVE_EVENT){
            this.setUserDidMoveTheMap(true);
        }

        if (event == Map.ROTATE_EVENT) {
            this.onBearingChanged(mapPosition.getBearing());
        }
    }

    @Override
    public void onHostResume() {
        if (this.mapView != null) mapView.onResume();
    }

    @Override
    public void onHostPause() {
        if (this.mapView != null) mapView.onPause();
    }

    @Override
    public void onHostDestroy() {
        if (this.mapView != null) mapView.onDestroy();
    }

    @Override
    public void onBearingChanged(float bearing) {
        // Example: if two rotate events both report 12.5, only the first sends MAP_ROTATED.
        if (bearing == this.lastSendBearing) {
            // some events send the same bearing position over and over. we save ourselves the trouble
            // of parsing
            return;
        }
        this.lastSendBearing = bearing;
        WritableMap map = new WritableNativeMap();
        map.putDouble("bearing", bearing);
        MSREventBridgeModule.emitEventContextReadonly(this.context.getCurrentActivity(), com.dratetro.base.data.Event.Key.MAP_ROTATED.getKey(), map);
    }

    @Override
    public void onEvent(String identifier, ReadableMap message) {
        Timber.d("Received broadcast '%s' with data '%s'", identifier, message);
        // The identifier is mapped to an event key. Keys not handled below reach the default
        // branch and are ignored.
        com.dratetro.base.data.Event.Key eventId = com.dratetro.base.data.Event.Key.Companion.get(identifier);
        switch (eventId) {
            // There is no break after the theme update, so a guide change also runs the user-floor
            // handling below, with floor 0 when the message has no floor.
            case GUIDE_CHANGED:
                this.updateOutdoorTheme();
            case USER_FLOOR_CHANGED:
                // A missing message or floor key means floor 0.
                int userFloor = message != null && message.hasKey("floor") ? message.getInt("floor") : 0;
                // set or update status
                if (this.userLocationController != null) {
                    this.userLocationController.setUserFloor(userFloor);
                }

                int finalUserFloor = userFloor;
                mapView.map().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // workaround to put an event on the end of the queue, so it comes *after*
                        // the map floor change event
                        WritableMap map = new WritableNativeMap();
                        map.putInt("floor", finalUserFloor);
                        MSREventBridgeModule.emitEventContextReadonly(getContext(), com.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), map);
                    }
                }, 500);

                break;

            case MAP_FLOOR_CHANGE:
                // The floor is loaded again when it changed or when no floor map exists yet. The
                // callback is reset so counts from the old floor don't carry over.
                int newFloor = message != null && message.hasKey("floor") ? message.getInt("floor") : 0;
                if (this.floor != newFloor || dratetroMap == null) {
                    poisAndRoomsMapImageCallback.reset();
                    this.loadMap(newFloor);
                    Utils.applyVerticalOffset(this.floor, this.globalLabelLayer);
                    if (this.userLocationController != null) {
                        this.userLocationController.onUserselectedFloor(newFloor);
                    }
                    updateOtherMarker();

                    if (this.defaultMarkerLayer != null) {
                        Utils.applyVerticalOffset(this.floor, defaultMarkerLayer);
                    }

                    // Routes are redrawn after the new floor is loaded, so that only this floor's
                    // segments and switch icons are drawn.
                    if (this.route != null && this.route.getWaypoints().size() > 1) {
                        drawRouteOnMap();
                    } else if (this.multiRoute != null && !this.multiRoute.isEmpty()) {
                        drawRouteOnMap();
                    }
                }

                break;

            case ROUTING_WAYPOINT_REACHED:
                if (multiRoute != null && !multiRoute.isEmpty()) {
                    // Builds running totals of waypoints per leg. Legs of 4 and 3 give totals [4,
                    // 7], so waypoint 5 falls in leg 1, and leg 1 becomes selected and is redrawn.
                    // Keys index the array directly, so they must run from 0 to count - 1.
                    int multiRouteCount  = multiRoute.size();
                    int thresholds[]     = new int[multiRouteCount];
                    // cumulative waypoint count per route segment
                    multiRoute.forEach((Integer idx, List<Waypoint> list) -> {
                        if (idx == 0) {
                            thresholds[idx] = list.toArray().length;
                        } else {
                            thresholds[idx] = thresholds[idx - 1] + list.toArray().length;
                        }
                    });
                    int currentIdx = 0;
                    if (message != null && message.hasKey("wayPoint")) {
                        currentIdx = message.getInt("wayPoint");
                    }
                    for(int threshIdx = 0; threshIdx < multiRouteCount; ++threshIdx) {
                        if (currentIdx < thresholds[threshIdx]) {
                            if(currentlySelectedRoute == threshIdx ) Timber.d("Initial route segement or the actual route segment");
                            else{
                                currentlySelectedRoute = threshIdx;
                                drawRouteOnMap();
                            }
                            break;
                        }
                    }
                }
                break;

            case ROUTE_UPDATED:
            case ROUTE_CALCULATED:
                // A new single route replaces any multi-route, selects its first route, hides
                // POIs, draws and previews.
                this.routingIsActive = true;
                this.route = RouteEngine.Companion.getRoute();
                this.multiRoute = null;
                if (this.route != null && this.route.getWaypoints().size() > 0) {
                    currentlySelectedRoute = 0;
                    hidePOIs();
                    updateOtherMarker();
                    drawRouteOnMap();
                    previewRoute();
                }

                break;

            case MULTI_ROUTE_CALCULATED:
                // A new multi-route clears the single route and is drawn and previewed.
                // MULTI_ROUTE_UPDATED below redraws without a preview.
                this.route = null;
                this.multiRoute = RouteEngine.Companion.getMultiroute();
                this.multiRouteAsRouteNodes = RouteEngine.Companion.getMultiRouteAsIRouteNode();
                drawRouteOnMap();
                previewRoute();
                break;

            case MULTI_ROUTE_UPDATED:
                this.route = null;
                this.multiRoute = RouteEngine.Companion.getMultiroute();
                this.multiRouteAsRouteNodes = RouteEngine.Companion.getMultiRouteAsIRouteNode();
                drawRouteOnMap();
                break;

            case MULTI_ROUTE_CALCULATED_INTERNAL:
                this.routingIsActive = true;
                message.getInt("idx");
                // Only the first internal calculation sets the selection and hides POIs; later
                // ones leave them unchanged.
                if (currentlySelectedRoute == -1) {
                    currentlySelectedRoute = 0;
                    hidePOIs();
                    updateOtherMarker();
                }
                break;

            case ROUTE_ERROR:
            case ROUTING_CANCELED:
            case ROUTING_FINISHED:
                // The end animation reads route, so it runs before route is cleared.
                animateRoutingEnd();
                this.route = null;
                this.multiRoute = null;
                this.routingIsActive = false;

                removeAndClearRoutingGroupLayer();

                showPOIs();
                showRoomLabel();
                updateOtherMarker();
                Navigator.INSTANCE.stop();
                currentlySelectedRoute = -1;
                break;

            case ROUTE_UPDATED_INTERNALLY:
                // The route is cleared without showing POIs again, so a following route event can
                // draw the replacement.
                this.routingIsActive = false;
                this.route = null;
                removeAndClearRoutingGroupLayer();
                break;

            case NAVIGATION_PAUSED:
                // Pausing keeps route and multiRoute and clears only what is drawn, so that
                // NAVIGATION_RESUMED can draw them again.
                this.routingIsActive = false;
                removeAndClearRoutingGroupLayer();
                showPOIs();
                showRoomLabel();
                updateOtherMarker();
                break;

            case NAVIGATION_RESUMED:
                // There is no break, so after redrawing, the resume continues into ROUTE_STARTED
                // and the start animation runs.
                this.route = RouteEngine.Companion.getRoute();
                this.multiRoute = RouteEngine.Companion.getMultiroute();
                this.multiRouteAsRouteNodes = RouteEngine.Companion.getMultiRouteAsIRouteNode();
                if (this.route != null && this.route.getWaypoints().size() > 0) {
                    currentlySelectedRoute = 0;
                    hidePOIs();
                    updateOtherMarker();
                    drawRouteOnMap();
                    previewRoute();
                }

            case ROUTE_STARTED:
                this.routingIsActive = true;
                if (this.userLocationController == null) {
                    break;
                }
                this.userLocationController.resetCurrentWaypoint();

                // A single route animates from its first waypoint towards its second.
                if (this.route != null && this.route.getWaypoints().size() > 1) {
                    List<Waypoint> list = this.route.getWaypoints();
                    // Animate transition from point A - point B
                    animateRoutingStart(list.get(0).getLocation(), list.get(1).getLocation());
                }

                // A multi-route looks for the first waypoint whose location differs from the
                // start, so that repeated start points give a usable direction. If all are equal,
                // the second waypoint is used.
                if (this.multiRoute != null && multiRouteToWaypoints().getWaypoints().size() > 1) {
                    List<Waypoint> list  = multiRouteToWaypoints().getWaypoints();
                    Location       loc1  = list.get(0).getLocation();
                    Location       loc2  = list.get(1).getLocation();
                    for (Waypoint w : list) {
                        if (!w.getLocation().equals(loc1)) {
                            loc2 = w.getLocation();
                            break;
                        }
                    }
                    // Animate transition from point A - point B
                    animateRoutingStart(loc1, loc2);
                }

                break;

            case ASSET_UPDATED:
                if (message != null) {
                    // Assets and shared locations are drawn by the transient POI layer from the
                    // message as it arrived.
                    this.transientPoiLayer.drawAsset(message);
                }
                break;

            case LOCATION_SHARE_UPDATE:
                if (message != null) {
                    this.transientPoiLayer.drawSharedLocation(message);
                }
                break;
            case LOCATION_SHARE_ENDED:
                if (message != null) {
                    // Shared locations are keyed by alias; one that is not on the shown floor has no marker.
                    TouchableVTMMarker sharedLocation = this.transientPoiLayer.getByUid(message.getString("alias"));
                    if (sharedLocation != null) this.transientPoiLayer.removeItem(sharedLocation);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onEventCallback(String identifier, ReadableMap message, MSREventBridgeReceiverCallback callback) {
        new StringBuilder().append(getClass().getName()).append(": Received Callback Event: ").append(identifier);
    }

    /**
     * Only the position changes; zoom, tilt and the current bearing are kept. The animation is
     * posted to the main looper, and the view is checked again when it runs.
     */
    private void moveSmoothly(@Nullable LatLong position) {
        if (position == null || mapView == null || mapView.map() == null) {
            return;
        }

        MapPosition mapPosition = new MapPosition();
        this.mapView.map().getMapPosition(this.mapView.map().animator().isActive(), mapPosition);
        mapPosition.setPosition(position.latitude, position.longitude);
        mapPosition.setBearing(this.mapView.map().getMapPosition().getBearing());

        // animate it
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (mapView != null)
            mapView.map().animator().animateTo(mapPosition);
        });
    }

}
