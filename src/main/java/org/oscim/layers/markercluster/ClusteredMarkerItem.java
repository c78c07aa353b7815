/*
 * Holds one marker's position, text, symbol and clustering state. setPoint keeps the box from
 * before the first unconsumed move in lastBox and raises a flag that consumePointChange reads and
 * clears. Fading steps alpha by 0.1 between 0 and 1, ending in VISIBLE or HIDDEN. While
 * avoidCluster is set, the fade setters do nothing and the fade getters report VISIBLE. In that
 * state the cluster priority is raised to Integer.MAX_VALUE and the old priority is saved for
 * restoring.
 */
package org.oscim.layers.markercluster;

import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.utils.Hideable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a MarkerItem that can be managed by {@link ClusteredItemizedLayer}
 */
public abstract class ClusteredMarkerItem implements Comparable<ClusteredMarkerItem>, Hideable {
  private static final Logger logger = LoggerFactory.getLogger(ClusteredMarkerItem.class);
  /**
   * Equality compares uid by reference; an item without a uid equals only itself.
   */
  public final Object uid;
  /**
   * Point-sized box at the current lat/lon; the layer uses it as the spatial index key.
   */
  private Box box;
  /**
   * Box from before the pending, unconsumed move.
   */
  private Box lastBox;
  private GeoPoint point;
  protected MarkerSymbol mMarker;
  public final String title;
  public final String description;
  public final boolean isDraggable;
  public boolean avoidCluster;
  private int clusterPriority;
  /**
   * Priority restored when setAvoidCluster(false) is called.
   */
  private int savedClusterPriority;
  private boolean favorite = false;
  private boolean shownWhileNavigating = false;

  public enum FadeState {
    FADE_IN, FADE_OUT, VISIBLE, HIDDEN
  }

  private FadeState fadeState;
  private FadeState lastFadeState = FadeState.VISIBLE;
  public float alpha;
  private boolean pointChanged = false;

  /**
   * Reports whether setPoint ran since the last call, and resets the flag.
   */
  boolean consumePointChange() {
    boolean changeOccured = pointChanged;
    pointChanged = false;
    return changeOccured;
  }

  /**
   * Snapshots the fade state for later comparison; skipped while the item is pinned.
   */
  public void copyFadeState() {
    if (this.avoidCluster) {
      return;
    }
    this.lastFadeState = this.fadeState;
  }

  /**
   * From 1, ten steps leave a small float remainder that falls at or below 0.01, so alpha snaps to
   * 0 and the state becomes HIDDEN.
   */
  public void decreaseAlpha() {
    if (this.avoidCluster) {
      return;
    }
    this.alpha -= 0.1f;
    if (this.alpha <= 0.01f) {
      this.alpha = 0;
      this.fadeState = FadeState.HIDDEN;
    }
  }

  /**
   * A null uid equals nothing but the same instance. Uids are compared by reference, so two
   * distinct but equal strings mean different items.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof ClusteredMarkerItem)) {
      return false;
    } else {
      ClusteredMarkerItem marker = (ClusteredMarkerItem) other;
      return this.uid != null && this.uid == marker.uid;
    }
  }

  public boolean fading() {
    return (this.fadeState == FadeState.FADE_OUT || this.fadeState == FadeState.FADE_IN) && !this.avoidCluster;
  }

  public void forceAlpha() {
    if (this.avoidCluster) {
      return;
    }
    this.alpha = 0;
  }

  /**
   * @return the bounding box of the MarkerItem.
   */
  public Box getBox() {
    return box;
  }

  public int getClusterPriority() {
    return clusterPriority;
  }

  public FadeState getFadeState() {
    if (this.avoidCluster) {
      return FadeState.VISIBLE;
    }
    return this.fadeState;
  }

  public Box getLastBox() {
    return this.lastBox;
  }

  public FadeState getLastFadeState() {
    if (this.avoidCluster) {
      return FadeState.VISIBLE;
    }
    return this.lastFadeState;
  }

  public MarkerSymbol getMarker() {
    return mMarker;
  }

  public GeoPoint getPoint() {
    return point;
  }

  public String getSnippet() {
    return this.description;
  }

  public String getTitle() {
    return this.title;
  }

  public Object getUid() {
    return this.uid;
  }

  public MarkerSymbol getmMarker() {
    return mMarker;
  }

  @Override
  public int hashCode() {
    // All items with a null uid share one hash value, which equals allows.
    return uid != null ? this.uid.hashCode() : 0;
  }

  /**
   * From 0, ten steps reach at least 0.99, so alpha snaps to 1 and the state becomes VISIBLE.
   */
  public void increaseAlpha() {
    if (this.avoidCluster) {
      return;
    }
    this.alpha += 0.1f;
    if (this.alpha >= 0.99f) {
      this.alpha = 1;
      this.fadeState = FadeState.VISIBLE;
    }
  }

  /**
   * True when HIDDEN or alpha is exactly 0, unless the item is pinned.
   */
  @Override
  public boolean invisibleByFade() {
    return (this.fadeState == FadeState.HIDDEN || this.alpha == 0) && !this.avoidCluster;
  }

  public boolean isDraggable() {
    return this.isDraggable;
  }

  public abstract boolean isHidden();

  public boolean isFavorite() {
    return favorite;
  }

  public boolean isShownWhileNavigating() {
    return shownWhileNavigating;
  }

  public void resetAlpha() {
    this.alpha = 1;
  }

  /**
   * Alpha and fade state are reset before the flag flips, because setFadeState does nothing while
   * avoidCluster is true. Example: priority 5, then true saves 5 and sets MAX; true again keeps
   * the saved 5; false restores 5.
   */
  public void setAvoidCluster(boolean avoidCluster) {
    this.resetAlpha();
    this.setFadeState(FadeState.VISIBLE);
    if (avoidCluster) {
      if (clusterPriority != Integer.MAX_VALUE) {
        savedClusterPriority = clusterPriority;
      }
      clusterPriority = Integer.MAX_VALUE;
    } else {
      clusterPriority = savedClusterPriority;
    }
    this.avoidCluster = avoidCluster;
  }

  public abstract void setHidden(boolean hidden);

  public void setFadeState(FadeState fadeState) {
    if (this.avoidCluster) {
      return;
    }
    this.fadeState = fadeState;
  }

  public void setFavorite(boolean favorite) {
    this.favorite = favorite;
  }

  public void setMarker(MarkerSymbol marker) {
    this.mMarker = marker;
  }

  /**
   * Example: moves A→B→C before a consume leave lastBox at A's box and box at C's.
   */
  public void setPoint(GeoPoint point) {
    this.point = point;
    if (!pointChanged) {
      this.lastBox = this.box;
    }
    this.box = new Box(point.lat, point.lon);
    this.pointChanged = true;
  }

  public void setShownWhileNavigating(boolean shownWhileNavigating) {
    this.shownWhileNavigating = shownWhileNavigating;
  }

  /**
   * @param title       the title of the item
   * @param description the description of the item
   * @param point       the geographical location of the item
   */
  public ClusteredMarkerItem(String title, String description, GeoPoint point) {
    this(title, description, point, false);
  }

  /**
   * @param title       the title of the item
   * @param description the description of the item
   * @param point       the geographical location of the item
   */
  public ClusteredMarkerItem(String title, String description, GeoPoint point, boolean isDraggable) {
    this(null, title, description, point, isDraggable, false);
  }

  /**
   * Arguments are swapped, so sorting puts higher priority first and pinned items (MAX) lead.
   */
  @Override
  public int compareTo(ClusteredMarkerItem rhs) {
    return Integer.compare(rhs.clusterPriority, this.clusterPriority);
  }

  public ClusteredMarkerItem(Object uid, String title, String description, GeoPoint point, boolean isDraggable,
                             boolean avoidCluster) {
    this(uid, title, description, point, isDraggable, avoidCluster, 0);
  }

  /**
   * Pinned items start VISIBLE at alpha 1; others start HIDDEN at alpha 0 so they can fade in. The
   * point is dereferenced, so it must be non-null. The given priority is saved even when pinned.
   */
  public ClusteredMarkerItem(Object uid, String title, String description, GeoPoint point, boolean isDraggable, boolean avoidCluster, int clusterPriority) {
    this.uid = uid;
    this.title = title;
    this.description = description;
    this.fadeState = avoidCluster ? FadeState.VISIBLE : FadeState.HIDDEN;
    this.point = point;
    this.isDraggable = isDraggable;
    this.avoidCluster = avoidCluster;
    this.savedClusterPriority = clusterPriority;
    this.clusterPriority = avoidCluster ? Integer.MAX_VALUE : clusterPriority;
    this.alpha = avoidCluster ? 1.0f : 0.0f;
    this.box = new Box(point.lat, point.lon);
    this.lastBox = this.box;
  }
}
