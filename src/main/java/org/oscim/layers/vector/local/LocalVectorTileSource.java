/*
 * Holds polygon drawables in memory, indexed both by id and by their lon/lat envelope in a quad
 * tree, and serves them as vector tile data. For each tile query it searches the quad tree with
 * the tile's bounds, skips drawables outside their zoom range, and pushes a label for each
 * remaining drawable that has one into the tile's label data. It then projects the drawable's
 * exterior ring and holes into tile pixel coordinates in one reused MapElement and hands that
 * element to the sink. Area styles are stored per id next to the drawables, and the id is written
 * into each element as an "id" tag. Queries and changes lock this object.
 */
package org.oscim.layers.vector.local;

import com.google.j2objc.annotations.Weak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.oscim.core.BoundingBox;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.drawables.LocalDrawable;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.tile.vector.labeling.LabelTileData;
import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.map.Map;
import org.oscim.map.Viewport;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.utils.QuadTree;
import org.oscim.utils.SpatialIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVectorTileSource extends TileSource implements ITileDataSource {

  public final static String LOCAL_VECTOR_LABEL_DATA = "org.oscim.layers.vector.local.LocalVectorTileSource";
  static final Logger logger = LoggerFactory.getLogger(LocalVectorTileSource.class);
  /**
   * A single element is reused for every drawable in a query: it is cleared, refilled and passed
   * to the sink each time.
   */
  private final MapElement mapElement;
  private final HashMap<String, LocalDrawable> drawablesById;
  protected final SpatialIndex<LocalDrawable> mDrawables;
  /**
   * Scratch list for quad tree search results; it is cleared at the start of every query.
   */
  protected final List<LocalDrawable> tmpDrawables;
  protected final HashMap<String, RenderStyle<AreaStyle>> elementStyleRef;
  private final Map map;
  private IVectorLayerEvents vectorLayerEvents = null;
  /**
   * The scale and the origin are set per tile by queryTile and read by addCoordinate.
   */
  private double scale;
  private ITileDataSink dataSink;
  private double originX;
  private double originY;

  public LocalVectorTileSource(Map map) {

    mDrawables = new QuadTree<>(1 << 30, 21);
    this.tmpDrawables = new ArrayList<>(128);
    this.elementStyleRef = new LinkedHashMap<>();
    this.mapElement = new MapElement();
    this.drawablesById = new LinkedHashMap<>();
    this.map = map;
  }

  /**
   * JTS coordinates hold longitude as x and latitude as y, so this box is in degrees and matches
   * the box that queryTile searches with.
   */
  private static Box toBox(Geometry geometry) {
    Envelope envelopeInternal = geometry.getEnvelopeInternal();
    return new Box(envelopeInternal.getMinX(), envelopeInternal.getMinY(), envelopeInternal.getMaxX(),
        envelopeInternal.getMaxY());
  }

  /**
   * Converts a lon/lat coordinate to pixels inside the current tile. Both the projected value and
   * the origin are fractions of the world width, because the origin is tileX / 2^zoom. For
   * example, zoom 1 with tileX 1 gives an origin of 0.5 and a scale of 2 * Tile.SIZE, so a
   * projected x of 0.75 becomes 0.5 * Tile.SIZE.
   */
  private void addCoordinate(Coordinate coordinate) {
    float x1 = (float) ((MercatorProjection.longitudeToX(coordinate.x) - originX) * scale);
    float y1 = (float) ((MercatorProjection.latitudeToY(coordinate.y) - originY) * scale);
    mapElement.addPoint(x1, y1);
  }

  @Override
  public void cancel() {

  }

  @Override
  public void close() {

  }

  @Override
  public void dispose() {

  }

  @Override
  public ITileDataSource getDataSource() {
    return this;
  }

  /**
   * Reuses the label data already attached to the tile, or creates it and attaches it, so that all
   * labels for the tile collect in one object.
   */
  private LabelTileData getLabelData(MapTile tile) {
    String key = LabelLayer.LABEL_DATA;
    LabelTileData ldd = (LabelTileData) tile.getData(key);
    if (ldd == null) {
      ldd = new LabelTileData();
      tile.addData(key, ldd);
    }
    return ldd;
  }

  @Override
  public void setTileCache(ITileCache cache) {

  }

  private synchronized void queryTile(MapTile tile, ITileDataSink mapDataSink) {

    // The origin is the tile's top-left corner as a fraction of the world, and the scale maps one
    // world width to 2^zoom tiles of Tile.SIZE pixels.
    int z = 1 << tile.zoomLevel;
    scale = z;
    originX = tile.tileX / (double) z;
    originY = tile.tileY / (double) z;
    scale *= Tile.SIZE;

    tmpDrawables.clear();

    Viewport viewport = map.viewport().getSyncViewport();

    Box box = Box.createSafe(tile.getBoundingBox().getMinLongitude(), tile.getBoundingBox().getMinLatitude(),
        tile.getBoundingBox().getMaxLongitude(), tile.getBoundingBox().getMaxLatitude());

    mDrawables.search(box, tmpDrawables);

    LabelTileData ldt = getLabelData(tile);

    synchronized (this) {

      // Each emitted element gets the next layer number, starting with 999 for the first drawable
      // that passes the zoom checks.
      int i = 999;

      for (LocalDrawable drawable : tmpDrawables) {

        // The zoom range is inclusive at both ends.
        if (drawable.getMinZoom() > tile.zoomLevel)
          continue;
        if (drawable.getMaxZoom() < tile.zoomLevel)
          continue;

        // render labels
        addLabel(tile, drawable, viewport, ldt);

        mapElement.clear();
        mapElement.tags.clear();

        mapElement.setLayer(i);
        mapElement.tags.add(new Tag("id", drawable.getId()));
        mapElement.startPolygon();

        // The outline first, then each hole as a part of its own
        Polygon polygon = (Polygon) drawable.getGeometry();
        for (Coordinate coordinate : polygon.getExteriorRing().getCoordinates()) {
          addCoordinate(coordinate);
        }
        // Each interior ring starts a new hole part after the exterior ring.
        for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
          mapElement.startHole();
          for (Coordinate coordinate : polygon.getInteriorRingN(h).getCoordinates()) {
            addCoordinate(coordinate);
          }
        }

        i++;

        // Elements go to the sink passed in for this tile.
        mapDataSink.process(mapElement, null);
      }

    }
    // Success is reported once, after every matching drawable has been sent to the sink.
    mapDataSink.completed(QueryResult.SUCCESS);
  }

  /**
   * Adds a label only when the drawable has a text wrapper. The label takes a pooled TextItem, is
   * placed at the wrapper's point in pixels relative to the tile, and is measured with the style's
   * paint.
   */
  private static void addLabel(MapTile tile, LocalDrawable drawable, Viewport viewport, LabelTileData ldt) {
    if (drawable.getTextItemWrapper() != null) {

      TextItem text = TextItem.pool.get();

      text.text = drawable.getTextItemWrapper().style;
      text.label = drawable.getTextItemWrapper().text;
      text.width = text.text.paint.measureText(text.label);

      text.setParent(drawable.getTextItemWrapper());

      Point webMercatorPoint = MercatorProjection.getPixelRelativeToTile(drawable.getTextItemWrapper().p, tile);
      Point p2 = new Point(0, 0);

      viewport.fromScreenPoint(webMercatorPoint.x, webMercatorPoint.y, p2);

      text.x = webMercatorPoint.x;
      text.y = webMercatorPoint.y;
      text.screenPoint = webMercatorPoint;

      text.placeLabelFrom(text.width, text.text.fontHeight);

      text.length = (short) (text.width + 1);
      text.setAllowFading(true);

      // Only the first placement of a new wrapper starts hidden with alpha 0, because the new flag
      // is cleared here.
      if (text.getParent().isNew()) {
        text.setAlpha(0f);
        // start animation at next label placement
        text.setCurrentFadeMode(VTMTextItemWrapper.FadeMode.HIDDEN);
        text.getParent().setNew(false);
      }

      ldt.labels.push(text);

      tile.addData(LabelLayer.LABEL_DATA, ldt);
    }
  }

  /**
   * The sink is kept in a field, and any exception from the query is reported to the sink as
   * FAILED instead of being thrown.
   */
  @Override
  public void query(MapTile tile, ITileDataSink mapDataSink) {
    this.dataSink = mapDataSink;
    try {
      queryTile(tile, mapDataSink);
    } catch (Exception e) {
      mapDataSink.completed(QueryResult.FAILED);
    }

  }

  /**
   * Defaults to zoom levels 1 to 100 with no label and no holes.
   */
  public PolygonDrawable add(List<GeoPoint> gpts, String id, AreaStyle areaStyle) {
    return add(gpts, id, areaStyle, 1, 100, null);
  }

  /**
   * The spatial index, the id map, the styles and the reused element are all cleared under the
   * same lock that queries use.
   */
  public void clear() {
    synchronized (this) {
      mDrawables.clear();
      drawablesById.clear();
      elementStyleRef.clear();
      mapElement.clear();
      dataSink = null;
    }
  }

  /**
   * Builds a box from the corners of the geometry's envelope. The envelope ring repeats its first
   * corner at the end, so the loop stops one short of the last point. Each JTS coordinate is
   * converted as GeoPoint(y, x), which is latitude then longitude. Returns null for an unknown id.
   */
  public synchronized BoundingBox getBoundingBoxForElement(String id) {
    JtsDrawable d = getDrawable(id);
    if (d != null) {
      List<GeoPoint> gpts = new LinkedList<>();
      for (int i = 0; i < d.getGeometry().getEnvelope().getCoordinates().length - 1; i++) {
        Coordinate coordinate = d.getGeometry().getEnvelope().getCoordinates()[i];
        gpts.add(new GeoPoint(coordinate.y, coordinate.x));
      }

      return new BoundingBox(gpts);
    }

    return null;
  }

  public synchronized LocalDrawable getDrawable(String id) {
    return drawablesById.get(id);
  }

  public SpatialIndex<LocalDrawable> getSpatialDrawables() {
    return mDrawables;
  }

  public AreaStyle getStyleForElement(String id) {
    synchronized (this) {
      return (AreaStyle) elementStyleRef.get(id);
    }
  }

  @Override
  public OpenResult open() {
    return OpenResult.SUCCESS;
  }

  public void setVectorLayerEventObserver(@Weak IVectorLayerEvents vectorLayerEvents) {
    this.vectorLayerEvents = vectorLayerEvents;
  }

  /**
   * Adds or replaces the style for an id without checking whether a drawable with that id exists;
   * the new style applies to tiles loaded afterwards.
   */
  public void updateStyle(String uid, AreaStyle areaStyle) {
    synchronized (this) {
      elementStyleRef.put(uid, areaStyle);
    }
  }

  public PolygonDrawable add(List<GeoPoint> gpts, List<GeoPoint> holes, String id, AreaStyle areaStyle) {
    return add(gpts, holes, id, areaStyle, 1, 100, null);
  }

  public PolygonDrawable add(List<GeoPoint> gpts, String id, AreaStyle areaStyle, int minZoom, int maxZoom,
      VTMTextItemWrapper text) {
    return add(gpts, null, id, areaStyle, minZoom, maxZoom, text);
  }

  /**
   * For an id that already exists, the existing drawable is returned unchanged, so its style, zoom
   * range and label are not updated. For a new drawable, observers are notified before the
   * drawable is built. It is then added to the id map, the style map and the quad tree under one
   * lock.
   */
  public PolygonDrawable add(List<GeoPoint> gpts, List<GeoPoint> holes, String id, AreaStyle areaStyle, int minZoom, int maxZoom,
      VTMTextItemWrapper text) {
    if (drawablesById.containsKey(id)) {
      return drawablesById.get(id);
    }
    if (vectorLayerEvents != null) {
      vectorLayerEvents.setEntitiesDidUpdate();
    }
    LocalDrawable linearDrawable;
    if (holes != null) {
      linearDrawable = new LocalDrawable(gpts, holes, id, minZoom, maxZoom, text);
    } else {
      linearDrawable = new LocalDrawable(gpts, id, minZoom, maxZoom, text);
    }
    synchronized (this) {
      drawablesById.put(id, linearDrawable);
      elementStyleRef.put(id, areaStyle);
      mDrawables.insert(toBox(linearDrawable.getGeometry()), linearDrawable);
      return linearDrawable;
    }
  }
}
