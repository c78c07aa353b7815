/*
 * Turns the layer's marker items into one symbol bucket and merges markers that overlap on screen
 * into clusters that fade out. repopulateCluster projects the items inside the viewport, sorts
 * them and tests each against a quad tree of screen boxes. The first item of an overlapping group
 * stays, and later ones fade out, unless a favorite or avoidCluster item pushes its collider out
 * instead. updateAfterReclustering maps world to screen positions, steps each fade, adds labels
 * and compiles the bucket, and it keeps requesting frames while anything is still fading. mItems
 * is swapped under a lock on this renderer, and awaitingUpdate blocks reclustering until update or
 * a render has run.
 */
package org.oscim.layers.markercluster;

import com.google.j2objc.annotations.Weak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.PointF;
import org.oscim.core.Tile;
import org.oscim.event.customevents.MarkerClusteringReady;
import org.oscim.layers.marker.LabeledMarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.renderer.bucket.TextBucket;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.label.AbstractLabelAntiSuperPoser;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.utils.LatLongUtils;
import org.oscim.utils.Parameters;
import org.oscim.utils.QuadTree;
import org.oscim.utils.geom.GeometryUtils;

public abstract class ClusteredMarkerRenderer<Item extends ClusteredMarkerItem>
        extends BucketRenderer implements IClusteredMarkerRenderer, ITileObserver {
    protected final MarkerSymbol mDefaultMarker;
    protected static final int MAP_MARKER_CLUSTER_SIZE_DP = 64;
    /**
     * Counts at or above this share one cached bitmap labeled "+", so the cache needs one slot for
     * each count from 0 to 20.
     */
    protected static final int CLUSTER_MAXSIZE = 20;
    private final SymbolBucket clusterBucket;
    /**
     * The cache is static, so a bitmap drawn with the colors of whichever renderer first needs
     * that count is reused by every renderer.
     */
    protected static Bitmap[] mClusterBitmaps = new Bitmap[CLUSTER_MAXSIZE + 1];
    /**
     * Holds the screen boxes of markers kept during the current clustering pass; it is cleared at
     * the start of each pass and on detach.
     */
    private final QuadTree<InternalItem> itemTree;
    /**
     * When true, clustered items are drawn as count bubbles instead of their own fading marker.
     */
    private boolean showClusterProxys = false;
    public final boolean mClusteringEnabled;
    @Weak
    public final ClusteredMarkerLayer<Item> mMarkerLayer;

    /**
     * contains the polygon points in screen coordinates.
     */
    public final float[] mBox = new float[8];

    protected final Point mMapPoint = new Point();
    private int clusterFillColor = 0xffffffff;
    private int clusterTextColor = 0xff8000c0;

    protected float mExtents = Parameters.VIEWPORT_EXTENT;
    /* local array of currently managed items */
    protected InternalItem[] mItems;
    /* viewport has changed, update screen position of markers */
    public boolean mUpdate = true;
    /**
     * Stays true until update() or updateAfterReclustering runs; while it is true,
     * repopulateCluster returns at once.
     */
    private boolean awaitingUpdate = true;

    public ClusteredMarkerRenderer(ClusteredMarkerLayer<Item> markerLayer, MarkerSymbol defaultMarker,
                                   ClusterStyle clusterStyle) {
        clusterBucket = new SymbolBucket();
        mMarkerLayer = markerLayer;
        mDefaultMarker = defaultMarker;
        // Clustering is on only when a style is given; otherwise the cluster colors keep their
        // defaults.
        mClusteringEnabled = !(clusterStyle == null);
        itemTree = new QuadTree<>(1 << 30, 12);
        if (mClusteringEnabled) {
            setClusterColors(clusterStyle.textColor, clusterStyle.fillColor);
        }
    }

    /**
     * Returns the first other item whose box overlaps the box of p. Only when nothing overlaps is
     * p inserted, so the tree holds just the winners of earlier tests. Because of this, the order
     * in which items are tested decides which marker survives.
     */
    private InternalItem findOverlappingItem(GLViewport v, int tn, QuadTree<InternalItem> itemTree,
                                             InternalItem p, double mindist) {
        Box b = getScreenBox(v, p);
        List<InternalItem> overlappingIds = new ArrayList<>(tn);
        itemTree.search(b, overlappingIds);
        for (InternalItem id : overlappingIds) {
            if (id.equals(p)) continue;
            return id;
        }
        itemTree.insert(b, p);
        return null;
    }

    private Box getScreenBox(GLViewport v, InternalItem p) {
        GeoPoint geoPoint = p.markerItem.getPoint();
        Point mapPosition = new Point();
        v.toScreenPoint(geoPoint, false, mapPosition);
        // The box side is 1.5 times the marker size divided by the priority scale. A 40 px marker
        // with priority 0 gets a 60 px box; with priority 3 (scale 2) it gets a 30 px box.
        double halfSize = p.markerItem.getMarker().getMaxSizeInPx() * 1.5f / getPriorityScale(p) / 2;
        Point min = new Point(mapPosition.x - halfSize, mapPosition.y - halfSize);
        Point max = new Point(mapPosition.x + halfSize, mapPosition.y + halfSize);
        return new Box(min, max);
    }

    /**
     * A higher priority gives a larger scale and a smaller collision box, and a negative one gives
     * a larger box. Priority -1 gives 1/(4+1) = 0.2, which makes the box five times as large;
     * priority 3 gives 1 + 3/3 = 2.
     */
    private float getPriorityScale(InternalItem p) {
        if (p.markerItem.getClusterPriority() == 0) return 1;
        if (p.markerItem.getClusterPriority() < 0) {
            return 1f / (p.markerItem.getClusterPriority() * -1f * 4 + 1);
        }
        return 1 + p.markerItem.getClusterPriority() / 3f;
    }

    /**
     * Places the item's label beside its marker, rotates it with the map bearing and registers it
     * for overlap handling. This runs while holding the viewport lock.
     */
    private void addLabel(GLViewport viewport, InternalItem inputItem, TextBucket tb) {
        synchronized (viewport) {
            ClusteredMarkerItem mapElement = inputItem.markerItem;

            // A null title passes this check; only an empty title suppresses the label.
            if (mapElement.getTitle() != null && mapElement.getTitle().isEmpty()) {
                return;
            }
            TextItem item = TextItem.pool.get();
            //Override point coordinates with the label position
            VTMTextItemWrapper itemLabel = ((LabeledMarkerInterface) mapElement).getLabel();
            if (itemLabel == null || itemLabel.text == null) {
                return;
            }

            MarkerSymbol markerSymbol = inputItem.markerItem.getMarker();
            if (markerSymbol == null) {
                markerSymbol = mDefaultMarker;
            }
            // Offsets start at half the bitmap height and width. The positioning cases below then
            // widen them by the text width or by a further half height.
            int verticalAdjustment = (int) (markerSymbol.getBitmap().getHeight() / 2.0);
            int horizontalAdjust = (int) (markerSymbol.getBitmap().getWidth() / 2.0);

            itemLabel.nextLabelPosition();
            item.set(inputItem.screenX, inputItem.screenY, itemLabel.text, itemLabel.style);
            switch (itemLabel.labelPositioning) {

                case LEFT:

                    horizontalAdjust -= (int) (item.width - 10);
                    break;
                case RIGHT:

                    // For example, a 40 px wide bitmap with a 60 px wide text placed RIGHT gives
                    // 20 + (60 - 10) = 70 px.
                    horizontalAdjust += (int) (item.width - 10);
                    break;
                case TOP:

                    verticalAdjustment -= (int) (markerSymbol.getBitmap().getHeight() / 2.0) + 10;
                    break;
                case BOTTOM:

                    verticalAdjustment += (int) (markerSymbol.getBitmap().getHeight() / 2.0) + 10;
                    break;
                default:
                    break;
            }
            // Rotates the offset point around the marker's screen point by minus the bearing, so
            // the label keeps its side while the map turns.
            double[] radians = LatLongUtils.rotatePoint(inputItem.screenX, inputItem.screenY, inputItem.screenX +
                    horizontalAdjust, inputItem.screenY + verticalAdjustment, Math.toRadians(-viewport.pos
                    .bearing));
            item.set(radians[0], radians[1], itemLabel.text, itemLabel.style);
            item.screenPoint = new Point(radians[0], radians[1]);

            itemLabel.item = item;
            item.setParent(itemLabel);

            itemLabel.item.setAllowFading(true);
            itemLabel.item.setCurrentFadeMode(itemLabel.fadeMode);
            itemLabel.item.setAlpha(itemLabel.alpha);

            AbstractLabelAntiSuperPoser.shared().registerLabel(itemLabel.item);
        }
    }

    private void setClusterColors(int textColor, int fillColor) {
        clusterFillColor = fillColor;
        clusterTextColor = textColor;
    }

    /**
     * Returns the cached bubble for a cluster count and draws it only the first time that count is
     * needed.
     */
    protected Bitmap getClusterBitmap(int size) {
        String text = String.valueOf(size);
        if (size >= CLUSTER_MAXSIZE) {
            text = "+";
            size = CLUSTER_MAXSIZE;
        }

        if (mClusterBitmaps[size] != null) {
            return mClusterBitmaps[size];
        }

        // The diameter grows with the count: a count of 3 gives 47 dp.
        ScreenUtils.ClusterBitmapBuilder builder = new ScreenUtils.ClusterBitmapBuilder(size + 44, clusterTextColor,
                clusterFillColor, text);
        mClusterBitmaps[size] = builder.createBitmap();
        return mClusterBitmaps[size];
    }

    /**
     * Re-projects only the items that report a point change and moves them in the layer's index
     * from the old box to the new one. It then requests a redraw while holding the renderer lock.
     */
    protected void notifyPositionsChanged() {
        for (InternalItem it : mItems) {
            if (it != null && it.markerItem.consumePointChange()) {
                MercatorProjection.project(it.markerItem.getPoint(), mMapPoint);
                it.worldX = mMapPoint.x;
                it.worldY = mMapPoint.y;
                mMarkerLayer.updateIndex((Item) it.markerItem, it.markerItem.getLastBox(), it.markerItem.getBox());
            }
        }
        synchronized (this) {
            update();
        }
    }

    public void onDetach() {
        itemTree.clear();
    }

    /**
     * Builds a fresh item array from the layer's createItem for indexes 0 to size-1. Items without
     * a point keep a world position of zero. The array is swapped in under the lock, and update()
     * then lets reclustering start.
     */
    protected void populate(int size) {
        InternalItem[] itemsDestination = new InternalItem[size];

        for (int i = 0; i < size; i++) {
            /* create items and project their positions */
            InternalItem internalItem = itemsDestination[i] = new InternalItem();
            internalItem.markerItem = mMarkerLayer.createItem(i);
            if (internalItem.markerItem != null && internalItem.markerItem.getPoint() != null) {
                MercatorProjection.project(internalItem.markerItem.getPoint(), mMapPoint);
                internalItem.worldX = mMapPoint.x;
                internalItem.worldY = mMapPoint.y;
            }
        }
        // have new items, lock to access
        synchronized (this) {
            mItems = itemsDestination;
            update();
            setReady(true);
        }
    }

    @Override
    public abstract void update(GLViewport v);

    public abstract void onFloorlevelChanged();

    public abstract ArrayList<MarkerTile<Item>> getCurrentMarkerTiles();

    /**
     * Reclusters the items in the viewport region and swaps the result into mItems. setReady is
     * false for the whole pass, and the finally block restores it on every exit, including the
     * early return.
     */
    public void repopulateCluster(GLViewport viewport) {
        if (awaitingUpdate) return;
        try {
            setReady(false);
            itemTree.clear();
            List<Item> itemsOfRegion = mMarkerLayer.getItemsOfRegion(mMarkerLayer.map().getBoundingBox(Parameters
                    .VIEWPORT_EXTENT).toBox());
            int tn = itemsOfRegion.size();
            List<InternalItem> internalItems = new ArrayList<>(tn);
            boolean needUpdate = false;
            for (Item o : itemsOfRegion) {
                InternalItem it = new InternalItem();
                it.markerItem = o;
                if (o.getPoint() == null) continue;

                MercatorProjection.project(it.markerItem.getPoint(), mMapPoint);
                it.worldX = mMapPoint.x;
                it.worldY = mMapPoint.y;
                // These screen coordinates are pixels relative to the map center, matching the
                // space of mBox.
                double scale = Tile.SIZE * viewport.pos.scale;
                it.screenX = (float) ((it.worldX - viewport.pos.x) * scale);
                it.screenY = (float) ((it.worldY - viewport.pos.y) * scale);

                // Items outside the visible quad are marked HIDDEN and take no part in collision
                // tests.
                if (!GeometryUtils.pointInPoly(it.screenX, it.screenY, mBox, 8, 0)) {
                    it.markerItem.setFadeState(ClusteredMarkerItem.FadeState.HIDDEN);
                    continue;
                }
                // In routing mode, only items flagged to show while navigating stay visible.
                if (mMarkerLayer.isRoutingMode()) {
                    o.setHidden(!o.isShownWhileNavigating());
                }
                internalItems.add(it);
                needUpdate = true;
            }
            tn = internalItems.size();
            // When no item is visible, mItems keeps its previous contents.
            if (tn == 0) return;
            // The sort order fixes which of two overlapping items is tested first and wins.
            Collections.sort(internalItems);
            InternalItem[] itemsDestination = new InternalItem[tn];
            for (int i = 0; i < tn; i++) {
                InternalItem internalItem = internalItems.get(i);
                // Hidden items and items without a marker leave a null slot, which
                // updateAfterReclustering skips.
                if (internalItem.markerItem.isHidden() || internalItem.markerItem
                        .getMarker() == null) continue;
                double mindist = ScreenUtils.toPixels(internalItem.markerItem.getMarker()
                        .getMaxSizeInPx()) + (ScreenUtils.toPixels(internalItem.markerItem
                        .getMarker().getMaxSizeInPx()) * 0.1);
                InternalItem collision = findOverlappingItem(viewport, tn, itemTree, internalItem,
                        mindist);

                // Items with no collision stop counting as clustered. They are told to fade in
                // unless they are already fading.
                if (collision == null || collision.markerItem.equals(internalItem.markerItem)) {
                    if (!internalItem.fading() || (internalItem.fading() && collision != null)) {
                        internalItem.clusterSize = 0;
                        internalItem.markerItem.setFadeState(ClusteredMarkerItem.FadeState.FADE_IN);
                    }
                } else {
                    // A favorite or avoidCluster item pushes an unprotected collider out and
                    // raises that collider's count. An unprotected item fades itself out. When
                    // both items are protected, neither changes.
                    if ((internalItem.markerItem.avoidCluster || internalItem.markerItem.isFavorite())
                            && !collision.markerItem.avoidCluster &&
                            !collision.markerItem.isFavorite()) {
                        collision.markerItem.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                        collision.clusterSize++;
                    } else if (!internalItem.markerItem.avoidCluster &&
                            !internalItem.markerItem.isFavorite()) {
                        internalItem.clusterSize++;
                        internalItem.markerItem.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                    }
                }
                itemsDestination[i] = internalItem;
            }
            if (needUpdate) {
                mItems = itemsDestination;
                mUpdate = true;
            }
        } finally {
            setReady(true);
        }
    }

    public void setShowClusterProxys(boolean showProxys) {
        this.showClusterProxys = showProxys;
    }

    /**
     * Clears awaitingUpdate, marks screen positions stale and asks the map for a redraw.
     */
    public void update() {
        awaitingUpdate = false;
        mUpdate = true;
        mMarkerLayer.map().updateMap(true);
    }


    /**
     * Rebuilds the symbol bucket from mItems at the given pixels-per-world-unit scale. It steps
     * each fade by one increment. If any item is still fading it requests another frame; otherwise
     * it fires MarkerClusteringReady.
     */
    public void updateAfterReclustering(GLViewport viewport, double scale) {
        TextBucket tb = new TextBucket();
        MapPosition mapPosition = viewport.pos;
        double x = mapPosition.x;
        double y = mapPosition.y;
        // offset to keep Symbols away from flipping over the date-line
        long flip = (long) (Tile.SIZE * mapPosition.scale) >> 1;

        // A local copy keeps this pass on one array even if populate or repopulateCluster swaps
        // mItems meanwhile.
        InternalItem[] myItems = this.mItems;
        // With no items, any old buckets are cleared and recompiled so that stale markers
        // disappear.
        if (myItems == null) {
            if (buckets.get() != null) {
                buckets.clear();
                compile();
            }
            return;
        }

        mUpdate = false;
        double rad = Math.toRadians(mapPosition.bearing);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        buckets.clear();
        mMapPosition.copy(viewport.pos);
        mMapPosition.bearing = -mMapPosition.bearing;
        for (InternalItem it : myItems) {
            if (it == null) {
                continue;
            }

            it.screenX = (float) ((it.worldX - x) * scale);
            it.screenY = (float) ((it.worldY - y) * scale);
            if (it.screenX > flip) {
                it.screenX -= flip << 1;
            } else if (it.screenX < -flip) {
                it.screenX += flip << 1;
            }
            it.rotatedY = (it.screenX * sin) + (it.screenY * cos);

            // test if item is visible
            if (it.markerItem.isHidden() || !GeometryUtils.pointInPoly(it.screenX, it.screenY, mBox, 8, 0)) {
                continue;
            }
            SymbolItem symbolItem;
            // In proxy mode, a clustered item shows a bubble sized by its count instead of its
            // marker, and its alpha is not stepped.
            if (showClusterProxys && (it.clusterSize > 1 || it.isClusteredOut())) {
                symbolItem = SymbolItem.pool.get();
                Bitmap clusterBitmap = getClusterBitmap(it.clusterSize);
                symbolItem.set(it.screenX,
                        it.screenY, clusterBitmap, true);
                symbolItem.offset = new PointF(0.5f, 0.5f);
                symbolItem.rotation = it.markerItem.mMarker.getRotation();
                symbolItem.unscaled = it.markerItem.mMarker.isUnscaled();
                symbolItem.billboard = it.markerItem.mMarker.isBillboard();
            } else {
                MarkerSymbol markerSymbol = it.markerItem.getMarker();
                if (markerSymbol == null) {
                    markerSymbol = mDefaultMarker;
                }

                it.markerItem.copyFadeState();
                if (it.fading()) {
                    // Only unprotected items that fade out lose alpha; every other fading item
                    // gains alpha.
                    if (it.markerItem.getFadeState() == ClusteredMarkerItem.FadeState.FADE_OUT
                            && !it.markerItem.isFavorite()
                            && !it.markerItem.avoidCluster) {
                        it.markerItem.decreaseAlpha();
                    } else {
                        it.markerItem.increaseAlpha();

                    }
                }

                // Once an item's fade has made it invisible, it becomes HIDDEN with its alpha
                // forced, and it is dropped from this frame.
                if (it.markerItem.isHidden() || it.markerItem.invisibleByFade()) {
                    it.markerItem.setFadeState(ClusteredMarkerItem.FadeState.HIDDEN);
                    it.markerItem.forceAlpha();
                    continue;
                }
                symbolItem = SymbolItem.pool.get();
                symbolItem.alpha = it.getAlpha();
                symbolItem.set(it.screenX,
                        it.screenY, markerSymbol.getBitmap(), true);
                symbolItem.offset = markerSymbol.getHotspot();
                symbolItem.billboard = markerSymbol.isBillboard();
                symbolItem.rotation = it.markerItem.mMarker.getRotation();
                symbolItem.unscaled = it.markerItem.mMarker.isUnscaled();
                addLabel(viewport, it, tb);
            }
            clusterBucket.pushSymbol(symbolItem);
            // Any item still fading keeps mUpdate true, so another frame is animated.
            mUpdate |= it.fading();
        }

        boolean needsRepaint = mUpdate;
        buckets.set(clusterBucket);
        buckets.prepare();
        compile();

        awaitingUpdate = false;

        if (needsRepaint) MapRenderer.animate();
        else {
            mUpdate = false;
            mMarkerLayer.map().events.fire(new MarkerClusteringReady(), null);
        }
    }


    public static class ClusterStyle {
        final int textColor;
        final int fillColor;

        public ClusterStyle(int textColor, int fillColor) {
            this.textColor = textColor;
            this.fillColor = fillColor;
        }
    }

    /**
     * Per-render state of one marker: its projected world position, screen position and the count
     * of items merged into it.
     */
    public static class InternalItem implements Comparable<InternalItem> {
        ClusteredMarkerItem markerItem;
        double worldX;
        double worldY;
        // Item position relative to Map center
        float screenX, screenY;
        // flipped screenY for depth sort
        float rotatedY;
        int clusterSize = 0;

        public boolean fading() {
            return markerItem.fading();
        }

        public float getAlpha() {
            // avoidCluster items are always drawn fully opaque, whatever their fade state.
            return markerItem.avoidCluster ? 1F : markerItem.alpha;
        }

        public boolean isClusteredOut() {
            return this.markerItem.getFadeState() == ClusteredMarkerItem.FadeState.HIDDEN;
        }

        @Override
        public String toString() {
            return "\n" + screenX + ":" + screenY + " / " + rotatedY;
        }

        @Override
        public int compareTo(InternalItem another) {
            if (another == null) {
                return -1;
            }
            if (another.markerItem == null) return -1;
            return markerItem.compareTo(another.markerItem);
        }
    }
}
