/*
 * Renders drawables added at runtime through a LocalVectorTileSource as vector tiles. It has its
 * own label layer and answers taps by hit-testing geometries. Adding drawables and changing styles
 * goes to the source. Style changes, source callbacks and removeAllItems set needsRefresh, and the
 * next RoomsRedrawnEvent map event reloads the active tiles. Tile loaded and removed events from
 * the tile manager are forwarded to an optional ITileObserver. Many methods cast mTileSource to
 * LocalVectorTileSource, so any other source type makes them throw ClassCastException.
 */
package org.oscim.layers.vector.local;

import com.google.j2objc.annotations.Weak;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.drawables.LocalDrawable;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.event.customevents.RoomsRedrawnEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.markercluster.ITileObserver;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.TileManager;
import org.oscim.layers.tile.TileSet;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.map.Map;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.TileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVectorTileLayer extends VectorTileLayer implements GestureListener, TileManager.Listener, Map.UpdateListener, IVectorLayerEvents {
    static final Logger LOG = LoggerFactory.getLogger(VectorTileLayer.class);

    /**
     * The j2objc Weak annotation marks this reference as weak in translated code.
     */
    @Weak
    protected TileSource mTileSource;

    protected final ItemizedLayer.OnItemGestureListener<Geometry> mOnItemGestureListener;

    // tmp vars for GestureListener
    protected final List<LocalDrawable> tmpEventDrawables = new ArrayList<>(128);

    private final LabelLayer labelLayer;

    /**
     * Set when the source content changed. It is consumed by the next RoomsRedrawnEvent.
     */
    private boolean needsRefresh = false;

    private ITileObserver tileObserver;

    public LocalVectorTileLayer(Map map,
                                TileSource tileSource,
                                ItemizedLayer.OnItemGestureListener<Geometry> listener) {
        // The delegated constructor first installs a LocalVectorTileSource. The setTileSource call
        // below then replaces it, which closes that first source.
        this(map,
                new TileManager(map, 1),
                new VectorTileRenderer(),
                listener);
        this.setTileSource(tileSource);
    }

    public LocalVectorTileLayer(Map map,
                                int cacheLimit,
                                ItemizedLayer.OnItemGestureListener<Geometry> listener) {
        // Uses one loader thread and a new LocalVectorTileSource.
        this(map,
                new TileManager(map, cacheLimit),
                new VectorTileRenderer(),
                1,
                listener);

        this.setTileSource(new LocalVectorTileSource(map));
    }

    public LocalVectorTileLayer(Map map,
                                int cacheLimit,
                                int numLoaders,
                                ItemizedLayer.OnItemGestureListener<Geometry> listener) {
        this(map,
                new TileManager(map, cacheLimit),
                new VectorTileRenderer(),
                numLoaders,
                listener);
        this.setTileSource(new LocalVectorTileSource(map));
    }

    public LocalVectorTileLayer(Map map,
                                TileManager tileManager,
                                VectorTileRenderer renderer,
                                ItemizedLayer.OnItemGestureListener<Geometry> listener) {
        this(map, tileManager, renderer, 1, listener);
        this.setTileSource(new LocalVectorTileSource(map));
    }

    public LocalVectorTileLayer(Map map,
                                TileManager tileManager,
                                VectorTileRenderer renderer,
                                int numLoaders,
                                ItemizedLayer.OnItemGestureListener<Geometry> listener) {
        // The loaders must exist before setTileSource runs, because that method casts each loader
        // to LocalVectorTileLoader.
        super(map, tileManager, renderer);
        this.mOnItemGestureListener = listener;
        setNumLoaders(numLoaders);
        initLoader(getNumLoaders());

        // Create a layer to draw the labels on
        labelLayer = new LabelLayer(map, this);

        // No zoom limit for the text layer
        labelLayer.removeZoomLimit();

        // Register for map and tile events
        mMap.events.bind(labelLayer);
        mMap.events.bind(this);
        mTileManager.events.bind(this);

        // The label layer is bound to map events and added to the map, and onDetach undoes both.
        map.layers().add(labelLayer);
    }

    /**
     * Converts the screen point to a geographic point using the renderer's height offset, with
     * longitude as x and latitude as y. It collects the drawables in the visible bounding box from
     * the spatial index, then keeps those whose geometry contains the point. The result is empty
     * when nothing is hit.
     */
    private List<Geometry> getItemsAt(float x, float y) {
        List<Geometry> geoms = new LinkedList<>();

        // x,y to lat/lon
        GeoPoint point = this.mMap.viewport().fromScreenPoint3d(x, y, mRenderer.rendererProperties.heightOffset);
        GeometryFactory gf = new GeometryFactory();
        Point targetPoint = gf.createPoint(new Coordinate(point.getLongitude(), point.getLatitude()));

        BoundingBox screenBBOX = this.map().getBoundingBox(0);
        org.oscim.core.Box mapBoxForGestureListener = new org.oscim.core.Box(screenBBOX.getMinLongitude(), screenBBOX.getMinLatitude(), screenBBOX.getMaxLongitude(), screenBBOX.getMaxLatitude());

        tmpEventDrawables.clear();
        // Locks the source object while its spatial index is searched.
        synchronized (this.mTileSource) {
            ((LocalVectorTileSource) this.mTileSource).getSpatialDrawables().search(mapBoxForGestureListener, tmpEventDrawables);
        }

        for (Drawable d : tmpEventDrawables) {
            if (d.getGeometry().contains(targetPoint)) {
                geoms.add(d.getGeometry());
            }
        }

        return geoms;
    }

    private List<Geometry> getItemsAtEvent(MotionEvent e) {
        // A disabled layer reports no items, so gestures fall through.
        return this.isEnabled() ? getItemsAt(e.getX(), e.getY()) : new LinkedList<>();
    }

    /**
     * Calls the listener for every hit, even after one reports it handled the gesture. The index
     * passed is the position in this hit list.
     */
    private boolean longPressItems(List<Geometry> items) {
        boolean handled = false;
        for (int i = 0; i < items.size(); i++)
            handled |= mOnItemGestureListener.onItemLongPress(i, items.get(i));
        return handled;
    }

    private boolean singleTapItems(List<Geometry> items) {
        boolean handled = false;
        for (int i = 0; i < items.size(); i++)
            handled |= mOnItemGestureListener.onItemSingleTapUp(i, items.get(i));
        return handled;
    }

    // Adding drawables
    public PolygonDrawable add(List<GeoPoint> basePts, String elementName, AreaStyle style) {
        // By default the drawable is visible from zoom 1 to zoom 100.
        return add(basePts, elementName, style, 1, 100);
    }

    public PolygonDrawable add(List<GeoPoint> basePts, String elementName, AreaStyle style, int minZoom, int maxZoom) {
        return add(basePts, elementName, style, minZoom, maxZoom, null);
    }

    public PolygonDrawable add(List<GeoPoint> basePts, String elementName, AreaStyle style, int minZoom, int maxZoom, VTMTextItemWrapper labelWrapper) {
        return add(basePts, null, elementName, style, minZoom, maxZoom, labelWrapper);
    }

    public PolygonDrawable add(List<GeoPoint> domainPts, List<GeoPoint> rangePts, String elementName, AreaStyle style) {
        return add(domainPts, rangePts, elementName, style, 1, 100);
    }

    public PolygonDrawable add(List<GeoPoint> domainPts, List<GeoPoint> rangePts, String elementName, AreaStyle style, int minZoom, int maxZoom) {
        return add(domainPts, rangePts, elementName, style, minZoom, maxZoom, null);
    }

    public PolygonDrawable add(List<GeoPoint> domainPts, List<GeoPoint> rangePts, String elementName, AreaStyle style, int minZoom, int maxZoom, VTMTextItemWrapper labelWrapper) {
        // An empty outline adds nothing and returns null without touching the source.
        if (domainPts.size() == 0) {
            return null;
        }
        return ((LocalVectorTileSource) this.mTileSource).add(domainPts, rangePts, elementName, style, minZoom, maxZoom, labelWrapper);
    }

    public LocalDrawable getDrawable(String elementName) {
        return ((LocalVectorTileSource) this.mTileSource).getDrawable(elementName);
    }

    public AreaStyle getStyleForElement(String mapElementId) {
        return ((LocalVectorTileSource) this.mTileSource).getStyleForElement(mapElementId);
    }

    /**
     * Returns the same bold caption style for every element, whatever element is passed: a
     * 24-point dark grey (0xFF444444) fill with a 3-pixel white stroke.
     */
    public RenderStyle<TextStyle> getTextStyleForMapElement(
            MapElement element) {

        final float textSize = 24;
        return TextStyle.builder()
                .fontSize(textSize)
                .fontStyle(Paint.FontStyle.BOLD)
                .strokeColor(0xFFFFFFFF)
                .strokeWidth(3)
                .color(0xFF444444)
                .isCaption(true)
                .build();
    }

    @Override
    public TileSource getTileSource() {
        return mTileSource;
    }

    @Override
    public void onDetach() {
        // Unbinds this layer and its label layer before removeAllItems, which also pauses the
        // loaders and requests a map redraw.
        super.onDetach();
        map().events.unbind(this);
        mTileManager.events.unbind(this);

        map().events.unbind(labelLayer);
        map().layers().remove(labelLayer);

        removeAllItems();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return singleTapItems(getItemsAtEvent(e));
        } else if (g instanceof Gesture.LongPress) {
            return longPressItems(getItemsAtEvent(e));
        }
        return false;
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        super.onMapEvent(e, mapPosition);

        // The tile reload is deferred until rooms have been redrawn. It runs at most once for each
        // time needsRefresh is set.
        if (e instanceof RoomsRedrawnEvent) {
            if (needsRefresh) {
                needsRefresh = false;
                refreshCurrentTileset();
            }
        }
    }

    @Override
    public void onTileManagerEvent(Event e, MapTile tile) {
        // Only loaded and removed tiles are forwarded. Nothing is forwarded while no observer is
        // set.
        if (this.tileObserver != null) {
            if (e == TileManager.TILE_REMOVED) {
                this.tileObserver.onTileRemoved(tile);
            } else if (e == TileManager.TILE_LOADED) {
                this.tileObserver.onTileAdded(tile);
            }
        }
    }

    public void refreshCurrentTileset() {

        //TODO: Find a sane way, to avoid having any flickering at all

        try {
            // Holds the shared tile lock for the whole reload. The finally block releases it even
            // if a step throws.
            TileManager.tileLock.lock();

            TileSet tileSet = new TileSet();

            // Does nothing when there are no active tiles. Otherwise it hides the renderer and
            // pauses the loaders, releases the set, clears pending jobs, and drops the tile index.
            // It then queues the same tiles again, in this order, before resuming.
            if (this.mTileManager.getActiveTiles(tileSet)) {
                mRenderer.setReady(false);

                this.pauseLoaders(true);

                tileSet.releaseTiles();
                this.mTileManager.clearJobs();
                this.mTileManager.dropIndex();
                this.mTileManager.addJobs(tileSet.tiles);

                this.resumeLoaders();

                mRenderer.setReady(true);
            }
        } finally {
            TileManager.tileLock.unlock();
        }
    }

    public void removeAllItems() throws UnsupportedOperationException {

        // Loaders stay paused while the label layer, the source and the tile index are cleared,
        // and they resume afterwards.
        this.pauseLoaders(true);

        // Clear the simple lists
        tmpEventDrawables.clear();

        // Clear the text layer
        labelLayer.clearLabels();

        // Clear the spatial containers
        ((LocalVectorTileSource) this.mTileSource).clear();


        if (this.mTileManager != null) {
            this.mTileManager.clearJobs();
            this.mTileManager.dropIndex();
        }

        this.resumeLoaders();

        // Requests a redraw now and marks a full tile reload for the next RoomsRedrawnEvent.
        map().updateMap(true);
        needsRefresh = true;

    }

    public void setTextLayerEnabled(boolean enabled) {
        labelLayer.setEnabled(enabled);
    }

    @Override
    public boolean setTileSource(TileSource tileSource) {
        // Pauses loading and drops queued jobs before switching, so no job reads a source that is
        // being changed.
        this.pauseLoaders(true);
        mTileManager.clearJobs();

        // The observer is registered before opening, even if the open then fails.
        if (tileSource instanceof LocalVectorTileSource) {
            ((LocalVectorTileSource) tileSource).setVectorLayerEventObserver(this);
        }

        TileSource.OpenResult openResult = tileSource.open();

        // A failed open is logged and reported as false. The current source stays in use.
        if (openResult != TileSource.OpenResult.SUCCESS) {
            LOG.debug(openResult.getErrorMessage());
            this.resumeLoaders();
            return false;
        }

        // The old source is closed only if it is a different object. Passing the current source
        // again keeps it open.
        if (mTileSource != null && mTileSource != tileSource) {
            mTileSource.close();
            mTileSource = null;
        }

        mTileSource = tileSource;

        // Zoom limits follow the new source, and every loader gets its data source.
        mTileManager.setZoomLevel(tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax());

        for (TileLoader l : this.mTileLoader) {
            ((LocalVectorTileLoader) l).setDataSource(tileSource.getDataSource());
        }

        this.resumeLoaders();

        return true;
    }

    @Override
    protected TileLoader createLoader() {
        // Every loader is a LocalVectorTileLoader, which setTileSource relies on when it casts.
        return new LocalVectorTileLoader(this);
    }

    @Override
    public void setEntitiesDidUpdate() {
        this.needsRefresh = true;
    }

    @Override
    public void setVerticalOffset(int verticalOffset) {
        super.setVerticalOffset(verticalOffset);
        // Keeps the labels aligned with the shifted tiles.
        labelLayer.setVerticalOffset(verticalOffset);
    }

    public void setmTileActionObserver(ITileObserver tileActionObserver) {
        this.tileObserver = tileActionObserver;
    }

    @Override
    public void setzIndex(int zIndex) {
        // The label layer is given the layer's zIndex plus one, and it is set before the layer's
        // own.
        setLabelLayerZIndex(zIndex + 1);
        super.setzIndex(zIndex);
    }

    public void setLabelLayerZIndex(int index) {
        this.labelLayer.setzIndex(index);
    }

    /**
     * Synchronizes on this layer, not on the source object that getItemsAt locks. Marks the tiles
     * for reload at the next RoomsRedrawnEvent.
     */
    public synchronized void updateStyle(String mapElementId, AreaStyle style) {
        ((LocalVectorTileSource) this.mTileSource).updateStyle(mapElementId, style);
        setEntitiesDidUpdate();
    }
}
