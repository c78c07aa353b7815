/*
 * Stores this layer's items twice: in a list used for index access and counting, and in a spatial
 * index keyed by each item's box used for region and nearest lookups. The add and remove paths
 * that change the list also change the index, under the layer's monitor. After most changes,
 * populate hands the capped item count to the renderer. Tap and long-press come through onGesture,
 * and hover and hover-out through handleGesture. Each turns the event into a geo point, takes the
 * one nearest item, and passes it to an action that calls the gesture listener. A handled tap or
 * long press pins that item out of clustering and releases the item pinned before.
 */
package org.oscim.layers.markercluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.GestureObserver;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.utils.RTree;
import org.oscim.utils.SpatialIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a list of {@link ClusteredMarkerItem} items
 */
public class ClusteredItemizedLayer<Item extends ClusteredMarkerItem>
    extends ClusteredMarkerLayer<Item>
    implements GestureListener, GestureObserver {
  static final Logger logger = LoggerFactory.getLogger(ClusteredItemizedLayer.class);

  public interface OnItemGestureListener<T> {
    boolean onItemSingleTapUp(T item);

    boolean onItemLongPress(T item);

    boolean onItemHoverIn(T item, MotionEvent event);

    boolean onItemHoverOut(MotionEvent event);
  }

  /**
   * Keyed by item.getBox(); every list change must be mirrored here, and a box change must go
   * through updateIndex or lookups will miss the item.
   */
  protected final SpatialIndex<Item> mItemIndex = new RTree<>();

  /**
   * All {@link ClusteredMarkerItem items}
   */
  private final List<Item> items = new ArrayList<>();

  protected final Point mTmpPoint = new Point();

  /**
   * Caps what size() reports and so how many items populate hands to the renderer;
   * Integer.MAX_VALUE means no cap.
   */
  protected int mDrawnItemsLimit = Integer.MAX_VALUE;
  protected OnItemGestureListener<Item> mOnItemGestureListener;
  protected ClusteredMarkerRendererFactory<Item> mRenderFactory;

  /**
   * Create new MarkerLayer layer.
   *
   * @param map    the map reference
   * @param marker default marker symbol
   */
  public ClusteredItemizedLayer(Map map, MarkerSymbol marker) {
    this(map, marker, new ClusteredMarkerRenderer.ClusterStyle(-16777216, -1));
  }

  public interface ActiveItem<Item> {
    boolean run(Item item, MotionEvent e);
  }

  /**
   * Item pinned by setAvoidClusterOnInteraction, or null when none is pinned.
   */
  private Item interactionItem = null;

  /**
   * While true, items added get hidden unless isShownWhileNavigating() is set.
   */
  private boolean routingMode = false;

  /**
   * Divides the pixel tolerance by the map scale to get index units, e.g. 25 px at scale 5 gives
   * 5. The query point is built as (lat, lon) to match the boxes. Returns null instead of an empty
   * list, so callers test for null.
   */
  @Nullable
  private List<Item> findNearestItems(GeoPoint p, float screenTolerance, int samples) {
    MapPosition pos = map().getMapPosition();

    double tolerance = screenTolerance / pos.scale;

    List<Item> allItems = mItemIndex.searchKNearestNeighbors(new Point(p.lat, p.lon),
        samples, tolerance, null);

    if (allItems.size() > 0) {
      return allItems;
    }

    return null;
  }

  /**
   * Helper method to find the active item below the event location.
   *
   * @param event        the event with the location to check
   * @param activeAction the callback for the selected item
   * @return true when an item was selected
   */
  protected boolean activateSelectedItems(MotionEvent event, ActiveItem<Item> activeAction) {
    // Unprojects the touch point at the renderer's height offset so the geo point matches where
    // markers are drawn.
    GeoPoint eventGeoPoint = mMap.viewport()
        .fromScreenPoint3d(event.getX(), event.getY(), mRenderer.rendererProperties.heightOffset);
    // A 25 px tolerance with one sample means only the closest item can be activated.
    List<Item> activeItems = findNearestItems(eventGeoPoint, 25, 1);
    if (activeItems != null) {
      return activeAction.run(activeItems.get(0), event);
    }
    return false;
  }

  /**
   * With update true, an item already present (equal uid reference) is skipped and false is
   * returned. With update false, it is always inserted, even as a duplicate. If insertion throws,
   * the item still gets populate and the routing-mode hiding before the throwable is rethrown.
   */
  public boolean addItem(Item item, boolean update) {
    boolean wasAdded = false;
    try {
      synchronized (this) {
        if (!update || !this.contains(item)) {
          this.mItemIndex.insert(item.getBox(), item);
          this.items.add(item);
          wasAdded = true;
        }
      }
    } catch (Throwable t) {
      // Repopulate even when adding failed
      populate();

      if (routingMode) {
        item.setHidden(!item.isShownWhileNavigating());
      }
      throw t;
    }
    if (wasAdded) {
      populate();

      if (routingMode) {
        item.setHidden(!item.isShownWhileNavigating());
      }
    }
    return wasAdded;
  }

  /**
   * No duplicate check. Populate and routing-mode hiding run in the finally block even if an
   * insert fails. The result is addAll's, so an empty collection returns false.
   */
  public boolean addItems(Collection<Item> items) {
    boolean added;
    try {
      synchronized (this) {
        for (Item i : items) {
          mItemIndex.insert(i.getBox(), i);
        }
        added = this.items.addAll(items);
      }
    } finally {
      populate();

      if (routingMode) {
        for (Item i : items) {
          i.setHidden(!i.isShownWhileNavigating());
        }
      }
    }

    return added;
  }

  /**
   * Linear scan using equals, so it matches on the same uid reference, not on an equal value.
   */
  public boolean contains(Item item) {
    return this.items.contains(item);
  }

  @Override
  protected Item createItem(int i) {
    return items.get(i);
  }

  /**
   * Compares uids with ==, so only the identical object matches; passing null returns the first
   * item whose uid is null.
   */
  public Item getByUid(Object uid) {
    for (Item i : this.items) {
      if (i.getUid() == uid) {
        return i;
      }
    }
    return null;
  }

  public ArrayList<MarkerTile<Item>> getCurrentMarkerTiles() {
    return this.mMarkerRenderer.getCurrentMarkerTiles();
  }

  /**
   * Returns the {@link ClusteredMarkerItem item} which is at the given `index`.
   *
   * @param index the index of the returned item.
   * @return the desired item.
   */
  public Item getItem(int index) {
    return this.createItem(index);
  }

  @Override
  public List<Item> getItemsOfRegion(Box bb) {
    // Returns whatever the spatial index holds for the box, independent of the list order.
    return mItemIndex.search(bb, null);
  }

  public synchronized SpatialIndex<Item> getmItemIndex() {
    return mItemIndex;
  }

  /**
   * Hands out the backing list itself; changes made through it do not reach mItemIndex.
   */
  public synchronized List<Item> getmItemList() {
    return items;
  }

  /**
   * Hover picks the nearest item through hoverAction; hover-out is passed on only when a listener
   * is set.
   */
  @Override
  public boolean handleGesture(Gesture g, MotionEvent e) {
    if (g instanceof Gesture.Hover) {
      return activateSelectedItems(e, hoverAction);
    } else if (g instanceof Gesture.HoverOut && mOnItemGestureListener != null) {
      return mOnItemGestureListener.onItemHoverOut(e);
    }
    return false;
  }

  public boolean isRoutingMode() {
    return this.routingMode;
  }

  /**
   * Releases the pinned item without repopulating, since the renderer is about to be detached.
   */
  @Override
  public void onDetach() {
    unsetActiveState(false);
    super.onDetach();
  }

  @Override
  public boolean onGesture(Gesture g, MotionEvent e) {
    if (g instanceof Gesture.Tap) {
      return this.activateSelectedItems(e, this.tapAction);
    } else if (g instanceof Gesture.LongPress) {
      return this.activateSelectedItems(e, this.longPressAction);
    }
    return false;
  }

  /**
   * Callers must have checked that mOnItemGestureListener is non-null. When the layer is disabled,
   * the listener is not called. A handled press pins the item.
   */
  protected boolean onLongPressHelper(Item item) {
    boolean handled;
    handled = isEnabled() && mOnItemGestureListener.onItemLongPress(item);
    if (handled) {
      setAvoidClusterOnInteraction(item);
    }
    return handled;
  }

  protected boolean onSingleTapUpHelper(Item item) {
    boolean handled;
    handled = isEnabled() && mOnItemGestureListener.onItemSingleTapUp(item);
    if (handled) {
      setAvoidClusterOnInteraction(item);
    }
    return handled;
  }

  /**
   * Runs a full region search, then a linear contains on its result.
   */
  public boolean regionContains(Item item, Box bb) {
    return this.mItemIndex.search(bb, null).contains(item);
  }

  /**
   * Subscribes to hover and hover-out only; a failure is logged, not rethrown.
   */
  public void registerEvents(Map map) {
    try {
      map.registerGestureObserver(this, new Gesture[]{Gesture.HOVER, Gesture.HOVER_OUT});
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  public void removeAllItems() {
    removeAllItems(true);
  }

  /**
   * Removes the index entry by the item's current box. Populate runs in finally when requested,
   * even if removal threw. Returns whether the list held the item.
   */
  public boolean removeItem(Item item, boolean populate) {
    boolean removed;
    try {
      synchronized (this) {
        this.mItemIndex.remove(item.getBox(), item);
        removed = this.items.remove(item);
      }
    } finally {
      if (populate)
        this.populate();
    }
    return removed;
  }

  /**
   * Force repopulating the markers. Must be called when some changes on the markers occur (selection, visibility, ...).
   */
  public final void repopulate() {
    // Unlike populate, this does not pass a count; it tells the renderer that positions or states
    // changed.
    mMarkerRenderer.notifyPositionsChanged();
  }

  /**
   * A favorite is ignored entirely, so interactionItem stays as it was. Otherwise the previous
   * non-favorite pinned item returns to clustering, and the new one is pinned, unhidden and set to
   * full alpha.
   */
  public void setAvoidClusterOnInteraction(Item item) {
    if (item.isFavorite()) {
      // Do not change cluster state on favorites
      return;
    }
    if (this.interactionItem != null && !this.interactionItem.isFavorite()) {
      this.interactionItem.setAvoidCluster(false);
    }
    item.setAvoidCluster(true);
    // Make sure item is visible:
    item.setHidden(false);
    item.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
    item.resetAlpha();
    this.interactionItem = item;
    repopulate();
  }

  public void setOnItemGestureListener(OnItemGestureListener<Item> listener) {
    this.mOnItemGestureListener = listener;
  }

  /**
   * Turning the mode on only records the flag; hiding happens as items are added. Turning it off
   * unhides every item.
   */
  public synchronized void setRoutingMode(boolean routingMode) {
    this.routingMode = routingMode;

    if (!this.routingMode) {
      for (Item item : items) {
        item.setHidden(false);
      }
    }

    repopulate();
  }

  /**
   * @return the number of items in this layer.
   */
  @Override
  public int size() {
    // Example: 120 items with a limit of 100 gives 100, and populate passes that on.
    return Math.min(this.items.size(), this.mDrawnItemsLimit);
  }

  public final void unsetActiveState() {
    unsetActiveState(true);
  }

  public void update() {
    this.mMarkerRenderer.update();
  }

  /**
   * The index is keyed by box, so the entry is removed under oldBox before being reinserted under
   * newBox.
   */
  @Override
  public void updateIndex(Item item, Box oldBox, Box newBox) {
    mItemIndex.remove(oldBox, item);
    mItemIndex.insert(newBox, item);
  }

  public ClusteredItemizedLayer(Map map, MarkerSymbol marker, ClusteredMarkerRenderer.ClusterStyle style) {
    this(map, new ArrayList<Item>(), marker, style, null);
  }

  /**
   * Sets the renderer's mUpdate flag before clearing both stores under the monitor.
   */
  public void removeAllItems(boolean populate) {
    synchronized (this) {
      this.mMarkerRenderer.mUpdate = true;
      this.items.clear();
      this.mItemIndex.clear();
    }
    if (populate) {
      populate();
    }
  }

  /**
   * With no pinned item, nothing is repopulated even if asked. A pinned favorite is dropped
   * without touching its cluster state.
   */
  public final void unsetActiveState(boolean repopulate) {
    if (this.interactionItem != null && !this.interactionItem.isFavorite()) {
      this.interactionItem.setAvoidCluster(false);
    } else if (this.interactionItem == null){
      repopulate = false;
    }
    this.interactionItem = null;
    if (repopulate) {
      repopulate();
    }
  }

  /**
   * @param map    reference of the map
   * @param points list of {@link ClusteredMarkerItem} objects
   * @param marker default marker symbol
   */
  public ClusteredItemizedLayer(Map map, List<Item> points, MarkerSymbol marker, @Nullable OnItemGestureListener<Item> listener) {
    this(map, points, marker, new ClusteredMarkerRenderer.ClusterStyle(-16777216, -1), listener);
  }

  /**
   * Items are added before the listener is set, and populate runs once more at the end.
   */
  public ClusteredItemizedLayer(Map map, List<Item> items, MarkerSymbol marker, @Nullable ClusteredMarkerRenderer.ClusterStyle style,
                                @Nullable OnItemGestureListener<Item> listener) {
    super(map, marker, style);

    this.addItems(items);
    if (listener != null) {
      this.mOnItemGestureListener = listener;
      registerEvents(map);
    }
    populate();
  }

  public boolean removeItem(Item item) {
    return removeItem(item, true);
  }

  /**
   * The list removal comes first to obtain the item whose box locates the index entry. A bad index
   * throws after populate has run in finally.
   */
  public Item removeItem(int index) {
    Item removed;
    try {
      synchronized (this) {
        removed = this.items.remove(index);
        this.mItemIndex.remove(removed.getBox(), removed);
      }
    } finally {
      this.populate();
    }

    return removed;
  }

  /**
   * Adds the given {@link ClusteredMarkerItem item} to the overlay.
   */
  public boolean addItem(Item item) {
    return  this.addItem(item, true);
  }

  /**
   * Unlike the other add paths, this does no duplicate check, no populate and no routing-mode
   * hiding.
   */
  public synchronized void addItem(int index, Item item) {
    this.mItemIndex.insert(item.getBox(), item);
    this.items.add(index, item);
  }

  /**
   * The renderer comes from the factory, which is also kept in mRenderFactory.
   */
  public ClusteredItemizedLayer(Map map, List<Item> points, ClusteredMarkerRendererFactory<Item> rendererFactory, @Nullable OnItemGestureListener<Item> listener) {
    super(map, rendererFactory);
    this.addItems(points);
    if (listener != null) {
      registerEvents(map);
      this.mOnItemGestureListener = listener;
    }
    this.mRenderFactory = rendererFactory;
    populate();
  }

  /**
   * This null check is what allows the helper methods to call the listener directly.
   */
  private final ActiveItem<Item> tapAction = new ActiveItem<Item>() {
    @Override
    public boolean run(Item item, MotionEvent event) {
      if (mOnItemGestureListener == null) {
        return false;
      } else {
        return ClusteredItemizedLayer.this.onSingleTapUpHelper(item);
      }
    }
  };
  private final ActiveItem<Item> longPressAction = new ActiveItem<Item>() {
    @Override
    public boolean run(Item item, MotionEvent event) {
      if (mOnItemGestureListener == null) {
        return false;
      } else {
        return ClusteredItemizedLayer.this.onLongPressHelper(item);
      }
    }
  };
  /**
   * Returns false without a listener; otherwise it returns the listener's answer.
   */
  private final ActiveItem<Item> hoverAction = new ActiveItem<Item>() {
    @Override
    public boolean run(Item item, MotionEvent event) {
      return mOnItemGestureListener != null && mOnItemGestureListener.onItemHoverIn(item, event);
    }
  };
}
