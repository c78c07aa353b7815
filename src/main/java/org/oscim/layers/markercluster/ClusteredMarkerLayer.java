/*
 * Base layer that owns the clustered marker renderer and a list of tile marker providers. It
 * forwards tile and floor-level events to the renderer. Subclasses supply item storage, and
 * populate passes their size() to the renderer. The renderer is built either as a
 * StandardClusteredMarkerRenderer from a symbol and style or by a factory. Either way it is
 * installed as the layer's renderer.
 */
package org.oscim.layers.markercluster;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.oscim.core.Box;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.MapTile;
import org.oscim.map.Map;

public abstract class ClusteredMarkerLayer<Item extends ClusteredMarkerItem> extends Layer implements ITileObserver {
  public abstract boolean addItem(Item item);

  public abstract boolean addItem(Item item, boolean update);

  public abstract boolean addItems(Collection<Item> items);

  public abstract boolean contains(Item item);

  protected abstract Item createItem(int index);

  public abstract List<Item> getItemsOfRegion(Box box);

  public abstract boolean isRoutingMode();

  public abstract boolean regionContains(Item item, Box itemBox);

  public abstract boolean removeItem(Item item);

  public abstract boolean removeItem(Item item, boolean populate);

  /**
   * @return the number of items in this layer.
   */
  public abstract int size();

  public abstract void updateIndex(Item item, Box oldBox, Box newBox);

  protected final ClusteredMarkerRenderer<Item> mMarkerRenderer;

  /**
   * addMarkerProvider rejects duplicates with a linear contains check.
   */
  private final LinkedList<ITiledMarkerProvider<Item>> markerProviders;

  protected Item mFocusedItem;

  public ClusteredMarkerLayer(Map map, MarkerSymbol marker) {
    this(map, marker, new ClusteredMarkerRenderer.ClusterStyle(-16777216, -1));
  }

  public void addMarkerProvider(ITiledMarkerProvider<Item> provider) {
    if (!markerProviders.contains(provider)) {
      markerProviders.add(provider);
    }
  }

  public void floorLevelChanged() {
    this.mMarkerRenderer.onFloorlevelChanged();
  }

  public Item getFocus() {
    return this.mFocusedItem;
  }

  public LinkedList<ITiledMarkerProvider<Item>> getMarkerProviders() {
    return markerProviders;
  }

  @Override
  public void onDetach() {
    // The base layer detaches first, then the renderer.
    super.onDetach();
    ((ClusteredMarkerRenderer) getRenderer()).onDetach();
  }

  @Override
  public void onTileAdded(MapTile tile) {
    this.mMarkerRenderer.onTileAdded(tile);
  }

  @Override
  public void onTileRemoved(MapTile tile) {
    this.mMarkerRenderer.onTileRemoved(tile);
  }

  /**
   * Passes the subclass's capped count, so size() must reflect current storage.
   */
  protected final void populate() {
    mMarkerRenderer.populate(size());
  }

  public void removeMarkerProvider(ITiledMarkerProvider<Item> provider) {
    markerProviders.remove(provider);
  }

  public void setFocus(Item marker) {
    this.mFocusedItem = marker;
  }

  /**
   * @param map the reference to the map
   */
  public ClusteredMarkerLayer(Map map, MarkerSymbol marker, @Nullable ClusteredMarkerRenderer.ClusterStyle style) {
    super(map);

    // This reference is handed over while the constructor is still running, so subclass fields are
    // not yet assigned.
    this.mMarkerRenderer = new StandardClusteredMarkerRenderer<Item>(this, marker, style);
    mRenderer = mMarkerRenderer;
    markerProviders = new LinkedList<>();
  }

  public ClusteredMarkerLayer(Map map, ClusteredMarkerRendererFactory<Item> rendererFactory) {
    super(map);
    // The factory also gets this layer before subclass fields are assigned.
    this.mMarkerRenderer = rendererFactory.create(this);
    mRenderer = mMarkerRenderer;
    markerProviders = new LinkedList<>();
  }

  public interface Snappable {
    boolean onSnapToItem(int x, int y, Point point);
  }
}
