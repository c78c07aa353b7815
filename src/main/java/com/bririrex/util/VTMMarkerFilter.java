/*
 * Filters the markers of a clustered POI layer. Matching markers are faded in and unhidden, and
 * the rest are set to FADE_OUT and queued in the static temporaryFadingMarker list before the
 * layer is repopulated. When the map reports MarkerClusteringReady, onMapEvent hides each queued
 * marker and clears the list, so a VTMMarkerFilter must have been constructed on that map for
 * hiding to happen. After each filter, a delayed task moves the camera to the matches. unFilter
 * empties the queue and shows every marker again.
 */
package com.bririrex.util;

import android.content.Context;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.DestinationsListProvider;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.base.data.Location;
import com.bririrex.MapviewManager;
import com.bririrex.components.TouchableVTMMarker;
import com.bririrex.components.VTMMarker;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.customevents.MarkerClusteringReady;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.map.Map;

public class VTMMarkerFilter implements Map.UpdateListener {

    /**
     * Shared by all instances and by every layer passed to the static methods. filter fills it,
     * and onMapEvent and unFilter drain it. Because it is a copy-on-write list, onMapEvent can
     * iterate it while another thread adds to it without a ConcurrentModificationException.
     */
    public static CopyOnWriteArrayList<VTMMarker> temporaryFadingMarker;

    /**
     * Subscribes this listener to the map's events; onMapEvent runs only for maps an instance was
     * created with.
     */
    public VTMMarkerFilter(Map map) {
        map.events.bind(this);
    }

    private static SQLiteDatabase getCacheReadableDatabase(Context context) {
        return DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase();
    }

    /**
     * Reverses a fade-out for one marker by setting FADE_IN, forcing its alpha and clearing its
     * hidden flag. It does not remove the marker from temporaryFadingMarker.
     */
    public static void displayMarker(VTMMarker original) {
        original.setFadeState(ClusteredMarkerItem.FadeState.FADE_IN);
        original.forceAlpha();
        original.setHidden(false);
    }

    /**
     * With two or more matches, animates to their padded bounding box. With exactly one, centers
     * on it at ZOOM_LEVEL_FOR_SELECTED_POI. With zero, only the user-move flag is set, which
     * happens first whenever a user location controller exists.
     */
    private static void zoomToFilteredMarkers(
            MapviewManager mapviewManager,
            int count,
            MapView mapView,
            BoundingBox boundingBox,
            ClusteredItemizedLayer poiLayer,
            int lastElementFilteredPoiIndex
    ) {
        if (mapviewManager.getUserLocationController() != null) {
            mapviewManager.getUserLocationController().setUserDidMoveTheMap(true);
        }
        if (count > 1) {
            mapView.map().animator().animateTo(boundingBox);
        } else if (count > 0) {
            // With a count of 1, lastElementFilteredPoiIndex is the index of the only match.
            VTMMarker lastElementFilteredPoi = (TouchableVTMMarker) poiLayer.getItem(lastElementFilteredPoiIndex);
            MapPosition newMapPosition = new MapPosition();
            // Copying the current position first keeps its other fields, so only the center and
            // zoom change.
            newMapPosition.copy(mapView.map().getMapPosition());
            newMapPosition.setPosition(lastElementFilteredPoi.getPoint());
            newMapPosition.setZoomLevel(MapviewManager.ZOOM_LEVEL_FOR_SELECTED_POI);
            mapView.map().animator().animateTo(newMapPosition);
        }
    }

    /**
     * Applies the same camera rule as zoomToFilteredMarkers for the destination filter: a bounding
     * box for several matches, selected-POI zoom for a single match and no move for none.
     */
    private static void zoomToFilteredDestinations(
            MapviewManager mapviewManager,
            int count,
            MapView mapView,
            BoundingBox boundingBox,
            ClusteredItemizedLayer poiLayer,
            int lastElementFilteredPoiIndex
    ) {
        if (mapviewManager.getUserLocationController() != null) {
            mapviewManager.getUserLocationController().setUserDidMoveTheMap(true);
        }
        if (count > 1) {
            mapView.map().animator().animateTo(boundingBox);
        } else if (count > 0) {
            VTMMarker lastElementFilteredPoi = (TouchableVTMMarker) poiLayer.getItem(lastElementFilteredPoiIndex);
            MapPosition newMapPosition = new MapPosition();
            newMapPosition.copy(mapView.map().getMapPosition());
            newMapPosition.setPosition(lastElementFilteredPoi.getPoint());
            newMapPosition.setZoomLevel(MapviewManager.ZOOM_LEVEL_FOR_SELECTED_POI);
            mapView.map().animator().animateTo(newMapPosition);
        }
    }

    /**
     * Queries destinations matching the text in the current tag's building. It subscribes on the
     * io scheduler but blocks the calling thread in blockingGet until the provider completes, then
     * applies the destination-list filter to the collected results.
     */
    public static <T extends ClusteredMarkerItem> void filter(Context context, MapviewManager mapviewManager, MapView mapView, ClusteredItemizedLayer<T> poiLayer,
                                                              String query) {
        List<Frontend.Destination> filteredDestinations = Observable
                .create(new DestinationsListProvider.DestinationProvider.Category(
                        () -> getCacheReadableDatabase(context),
                        DratetroManager.getInstance().getCurrentTag().getBuildingID(),
                        new Location(0, 0, 0),
                        query,
                        0
                ))
                .subscribeOn(Schedulers.io())
                .toList()
                .blockingGet();

        filter(mapviewManager, mapView, poiLayer, filteredDestinations);
    }


    /**
     * Creates the shared list on first use; later calls return the same instance.
     */
    public static CopyOnWriteArrayList<VTMMarker> getTemporaryFadingMarker() {
        if (temporaryFadingMarker == null)
            temporaryFadingMarker = new CopyOnWriteArrayList<>();
        return temporaryFadingMarker;
    }

    /**
     * Empties temporaryFadingMarker and displays every marker, so none is hidden again at the next
     * MarkerClusteringReady.
     */
    public static <T extends ClusteredMarkerItem> void unFilter(ClusteredItemizedLayer<T> poiLayer) {
        if (temporaryFadingMarker != null) temporaryFadingMarker.clear();
        // The queue is cleared even when the layer is null or empty.
        if (poiLayer == null || poiLayer.size() == 0) return;
        // Display ALL marker
        for (int i = 0; i < poiLayer.size(); i++) {
            TouchableVTMMarker poi = (TouchableVTMMarker) poiLayer.getItem(i);
            displayMarker(poi);
        }
        poiLayer.repopulate();
    }

    /**
     * For MarkerClusteringReady, hides each marker queued by a filter and empties the queue, so
     * faded markers are hidden at the next clustering pass rather than at filter time. Other
     * events are ignored.
     */
    @Override
    public synchronized void onMapEvent(Event event, MapPosition mapPosition) {
        if (event instanceof MarkerClusteringReady) {
            if (temporaryFadingMarker != null) {
                for (VTMMarker vtmMarker : temporaryFadingMarker) {
                    vtmMarker.setHidden(true);
                }
                temporaryFadingMarker.clear();
            }
        }
    }

    /**
     * Favorite filter, in which every item must be a TouchableVTMMarker or the cast fails.
     * Favorites are displayed and widen the min/max bounds, while the others fade out and are
     * queued for hiding. The camera move is posted 500 ms later, after repopulate has already run.
     */
    public static <T extends ClusteredMarkerItem> void filter(MapviewManager mapviewManager, MapView mapView, ClusteredItemizedLayer<T> poiLayer) {
        if (poiLayer == null || poiLayer.size() == 0) return;
        temporaryFadingMarker = getTemporaryFadingMarker();
        // Display favorite marker and hide other marker
        int lastElementFilteredPoiIndex = 0, favoritePoiCount = 0;
        double latitudeMin = Double.MAX_VALUE;
        double latitudeMax = -Double.MAX_VALUE;
        double longitudeMin = Double.MAX_VALUE;
        double longitudeMax = -Double.MAX_VALUE;

        for (int i = 0; i < poiLayer.size(); i++) {
            TouchableVTMMarker poi = (TouchableVTMMarker) poiLayer.getItem(i);
            boolean isFavorite = poi.isFavorite();

            if (!isFavorite) {
                poi.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                temporaryFadingMarker.add(poi);
            } else {
                displayMarker(poi);
                latitudeMin = Math.min(latitudeMin, poi.getPoint().lat);
                longitudeMin = Math.min(longitudeMin, poi.getPoint().lon);
                latitudeMax = Math.max(latitudeMax, poi.getPoint().lat);
                longitudeMax = Math.max(longitudeMax, poi.getPoint().lon);
                favoritePoiCount++;
                lastElementFilteredPoiIndex = i;
            }
        }

        // With no favorites the bounds keep their MAX_VALUE sentinels, but the posted zoom then
        // only sets the user-move flag because the count is 0. extendMeters(50) pads the box by 50
        // meters.
        BoundingBox bounds = new BoundingBox(latitudeMin, longitudeMin,
                latitudeMax,
                longitudeMax).extendMeters(50);
        // Copies the values into effectively final locals so the posted lambda can capture them.
        final int finalFavoritePoiCount = favoritePoiCount;
        int finalLastElementFilteredPoiIndex = lastElementFilteredPoiIndex;

        mapView.postDelayed(() -> {
            zoomToFilteredMarkers(mapviewManager, finalFavoritePoiCount, mapView, bounds, poiLayer,
                    finalLastElementFilteredPoiIndex);
        }, 500);
        poiLayer.repopulate();
    }

    /**
     * Shows markers whose dratetro id is among the destinations and fades out the rest; an empty
     * list returns early and changes nothing.
     */
    public static <T extends ClusteredMarkerItem> void filter(MapviewManager mapviewManager, MapView mapView, ClusteredItemizedLayer<T> poiLayer, @NotNull List<Frontend.Destination> filteredDestinations) {
        if (poiLayer == null || poiLayer.size() == 0 || filteredDestinations.size() == 0) return;
        int lastElementFilteredPoiIndex = 0;
        int favoritePoiCount = 0;
        double latitudeMin = Double.MAX_VALUE;
        double latitudeMax = -Double.MAX_VALUE;
        double longitudeMin = Double.MAX_VALUE;
        double longitudeMax = -Double.MAX_VALUE;

        for (int i = 0; i < poiLayer.size(); i++) {
            TouchableVTMMarker poi = (TouchableVTMMarker) poiLayer.getItem(i);

            // Calling this inside the loop creates the shared list on the first item if it does
            // not exist yet.
            temporaryFadingMarker = getTemporaryFadingMarker();

            // List.contains compares with equals, so a marker matches only if a Destination built
            // from its id, with every other field null, equals one of the results.
            if (!filteredDestinations.contains(new Frontend.Destination(poi.getDratetroId(), null, null, null, null, null, null))) {
                poi.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                temporaryFadingMarker.add(poi);
            } else {
                displayMarker(poi);
                latitudeMin = Math.min(latitudeMin, poi.getPoint().lat);
                longitudeMin = Math.min(longitudeMin, poi.getPoint().lon);
                latitudeMax = Math.max(latitudeMax, poi.getPoint().lat);
                longitudeMax = Math.max(longitudeMax, poi.getPoint().lon);
                favoritePoiCount++;
                lastElementFilteredPoiIndex = i;
            }
        }

        // if we have only one destination : create an area around
        if (latitudeMin == latitudeMax) {
            latitudeMin -= latitudeMin * 1e-6;
            latitudeMax += latitudeMax * 1e-6;
        }
        if (longitudeMin == longitudeMax) {
            longitudeMin -= longitudeMin * 1e-6;
            longitudeMax += longitudeMax * 1e-6;
        }

        BoundingBox bounds = new BoundingBox(latitudeMin, longitudeMin,
                latitudeMax,
                longitudeMax).extendMeters(50);
        final int finalFavoritePoiCount = favoritePoiCount;
        int finalLastElementFilteredPoiIndex = lastElementFilteredPoiIndex;
        // The camera move runs 100 ms later on the view's thread, after the repopulate call below.
        mapView.postDelayed(() -> {
            zoomToFilteredDestinations(mapviewManager, finalFavoritePoiCount, mapView, bounds, poiLayer,
                    finalLastElementFilteredPoiIndex);
        }, 100);
        poiLayer.repopulate();
    }
}
