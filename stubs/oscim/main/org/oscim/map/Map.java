// Stand-in for the forked VTM library (org.oscim.map.Map): the map model: viewport, layers,
// animator, update and input events, and the fork's gesture observers. No GL runs here: a map
// "frame" (scheduled by updateMap or render, run on the map's task queue) advances the animator,
// fires the position/update event, lets every enabled layer's renderer update and render in
// z-index order (renderers draw nothing), and schedules the next frame while a renderer or the
// animator asks for one.
package org.oscim.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.EventDispatcher;
import org.oscim.event.EventListener;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.GestureObserver;
import org.oscim.event.MotionEvent;
import org.oscim.event.customevents.RoomsRedrawnEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.MapEventLayer;
import org.oscim.layers.tile.TileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.TileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Map {
    static final Logger log = LoggerFactory.getLogger(Map.class);

    /** Delay between frames while something animates, in milliseconds. */
    public static final long FRAME_INTERVAL = 16;

    public interface InputListener extends EventListener {
        void onInputEvent(Event e, MotionEvent motionEvent);
    }

    public interface UpdateListener extends EventListener {
        void onMapEvent(Event e, MapPosition mapPosition);
    }

    /** Map position changed programmatically (or by a gesture). */
    public static final Event POSITION_EVENT = new Event();
    /** A frame without a position change. */
    public static final Event UPDATE_EVENT = new Event();
    public static final Event MOVE_EVENT = new Event();
    public static final Event SCALE_EVENT = new Event();
    public static final Event ROTATE_EVENT = new Event();
    public static final Event TILT_EVENT = new Event();
    public static final Event ANIM_START = new Event();
    public static final Event ANIM_END = new Event();
    /** Fork: a running animation was cancelled or replaced. */
    public static final Event ANIM_CANCELED = new Event();
    public static final Event CLEAR_EVENT = new Event();

    public final EventDispatcher<InputListener, MotionEvent> input = new EventDispatcher<InputListener, MotionEvent>() {
        @Override
        public void tell(InputListener l, Event e, MotionEvent d) {
            l.onInputEvent(e, d);
        }
    };

    public final EventDispatcher<UpdateListener, MapPosition> events = new EventDispatcher<UpdateListener, MapPosition>() {
        @Override
        public void tell(UpdateListener l, Event e, MapPosition d) {
            l.onMapEvent(e, d);
        }
    };

    protected final ViewController mViewport = new ViewController();
    protected final Animator mAnimator = new Animator(this);
    protected final Layers mLayers = new Layers(this);
    protected final MapPosition mMapPosition = new MapPosition();
    private final GLViewport mGLViewport = new GLViewport();
    private final MapEventLayer mEventLayer;
    private final LinkedHashMap<Class<? extends Gesture>, CopyOnWriteArrayList<GestureObserver>> mGestureObservers = new LinkedHashMap<>();
    private VectorTileLayer mBaseLayer;
    private boolean mFramePending;
    private boolean mClearMap = true;
    private boolean mPaused;

    public Map() {
        mEventLayer = new MapEventLayer(this);
        mLayers.addInitial(mEventLayer);
    }

    public EventDispatcher<UpdateListener, MapPosition> events() {
        return events;
    }

    public MapEventLayer getEventLayer() {
        return mEventLayer;
    }

    public Layers layers() {
        return mLayers;
    }

    public ViewController viewport() {
        return mViewport;
    }

    public Animator animator() {
        return mAnimator;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    /** Runs the task on the map's thread. */
    public abstract boolean post(Runnable action);

    public abstract boolean postDelayed(Runnable action, long delay);

    /** Adds a vector tile layer for the source right above the event layer and makes it the base map. */
    public VectorTileLayer setBaseMap(TileSource tileSource) {
        VectorTileLayer l = new VectorTileLayer(this, tileSource);
        mLayers.add(1, l);
        mBaseLayer = l;
        return l;
    }

    public VectorTileLayer getBaseMap() {
        return mBaseLayer;
    }

    public void setTheme(IRenderTheme theme) {
        if (mBaseLayer == null)
            throw new IllegalStateException("No base layer");
        mBaseLayer.setRenderTheme(theme);
        clearMap();
    }

    public IRenderTheme setTheme(ThemeFile theme) {
        IRenderTheme t = ThemeLoader.load(theme);
        setTheme(t);
        return t;
    }

    public void clearMap() {
        mClearMap = true;
        updateMap(true);
    }

    public MapPosition getMapPosition() {
        MapPosition pos = new MapPosition();
        mViewport.getMapPosition(pos);
        return pos;
    }

    /** The current position, or with animationTarget the end of a running animation; true when it changed. */
    public boolean getMapPosition(boolean animationTarget, MapPosition mapPosition) {
        if (animationTarget && mAnimator.isActive()) {
            MapPosition end = mAnimator.getEndPosition();
            boolean changed = !samePosition(end, mapPosition);
            mapPosition.copy(end);
            return changed;
        }
        return mViewport.getMapPosition(mapPosition);
    }

    public boolean getMapPosition(MapPosition mapPosition) {
        return mViewport.getMapPosition(mapPosition);
    }

    public void setMapPosition(MapPosition mapPosition) {
        mViewport.setMapPosition(mapPosition);
        updateMap(true);
    }

    public void setMapPosition(double latitude, double longitude, double scale) {
        MapPosition p = getMapPosition();
        p.setPosition(latitude, longitude);
        p.setScale(scale);
        setMapPosition(p);
    }

    public BoundingBox getBoundingBox(int expand) {
        return mViewport.getBBox(expand);
    }

    public void updateMap() {
        updateMap(true);
    }

    /** Schedules a frame; several calls before it runs give one frame. */
    public void updateMap(boolean redraw) {
        scheduleFrame(0);
    }

    /** Schedules a frame without a position update request. */
    public void render() {
        scheduleFrame(0);
    }

    private void scheduleFrame(long delay) {
        synchronized (this) {
            if (mFramePending || mPaused) return;
            mFramePending = true;
        }
        Runnable frame = this::frame;
        if (delay > 0) postDelayed(frame, delay);
        else post(frame);
    }

    /** Stops (true) or resumes frames. */
    public void pause(boolean pause) {
        synchronized (this) {
            mPaused = pause;
        }
        if (!pause) updateMap(true);
    }

    /** One frame. Runs on the map's thread. */
    protected void frame() {
        synchronized (this) {
            mFramePending = false;
        }
        boolean animating = mAnimator.updateAnimation();
        boolean changed = mViewport.getMapPosition(mMapPosition);
        MapPosition pos = new MapPosition();
        pos.copy(mMapPosition);
        if (mClearMap)
            events.fire(CLEAR_EVENT, pos);
        else if (changed)
            events.fire(POSITION_EVENT, pos);
        else
            events.fire(UPDATE_EVENT, pos);
        mClearMap = false;

        mGLViewport.setFrom(mViewport);
        boolean roomsRedrawn = false;
        for (Layer layer : mLayers.drawOrder()) {
            if (!layer.isEnabled()) continue;
            LayerRenderer r = layer.getRenderer();
            if (r == null || r.rendererProperties.isInactive()) continue;
            try {
                r.update(mGLViewport);
                if (r.isReady()) r.render(mGLViewport);
            } catch (RuntimeException e) {
                log.error("renderer of {} failed", layer.getClass().getSimpleName(), e);
            }
            if (layer instanceof TileLayer && ((TileLayer) layer).holdsInMemoryTiles())
                roomsRedrawn = true;
        }
        if (roomsRedrawn)
            events.fire(new RoomsRedrawnEvent(), pos);

        if (MapRenderer.consumeAnimateRequest() || animating)
            scheduleFrame(FRAME_INTERVAL);
    }

    private static boolean samePosition(MapPosition a, MapPosition b) {
        return a.x == b.x && a.y == b.y && a.scale == b.scale && a.bearing == b.bearing && a.tilt == b.tilt;
    }

    // ---- gestures (fork: observers registered per gesture kind) ----

    public void registerGestureObserver(GestureObserver observer, Gesture... gestures) {
        synchronized (mGestureObservers) {
            for (Gesture g : gestures) {
                CopyOnWriteArrayList<GestureObserver> list = mGestureObservers.get(g.getClass());
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    mGestureObservers.put(g.getClass(), list);
                }
                list.addIfAbsent(observer);
            }
        }
    }

    public void unregisterGestureObserver(GestureObserver observer) {
        synchronized (mGestureObservers) {
            for (CopyOnWriteArrayList<GestureObserver> list : mGestureObservers.values())
                list.remove(observer);
        }
    }

    /**
     * Gives a gesture first to the observers registered for its kind, then to the enabled gesture
     * listening layers from the top z-index down; the first that returns true consumes it.
     */
    public boolean handleGesture(Gesture g, MotionEvent e) {
        List<GestureObserver> observers;
        synchronized (mGestureObservers) {
            CopyOnWriteArrayList<GestureObserver> list = mGestureObservers.get(g.getClass());
            observers = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (GestureObserver o : observers)
            if (o.handleGesture(g, e)) return true;

        List<Layer> layers = mLayers.drawOrder();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (l.isEnabled() && l instanceof GestureListener && ((GestureListener) l).onGesture(g, e))
                return true;
        }
        return false;
    }

    /** Detaches all layers and drops all listeners. */
    public void destroy() {
        mAnimator.cancel();
        mLayers.destroy();
        synchronized (mGestureObservers) {
            mGestureObservers.clear();
        }
    }
}
