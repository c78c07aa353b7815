/*
 * Turns the map elements that a tile data source sends for one tile into render buckets attached
 * to that tile. loadTile works out a line scale for the tile, gives the tile a fresh RenderBuckets
 * and queries the source, which calls process back for each element and completed once at the end.
 * process only handles polygons: it looks up an area style by the element's "id" tag and routes
 * the geometry into a mesh or polygon bucket. The tile, the current element and the buckets are
 * fields, so one loader handles one tile query at a time.
 */
package org.oscim.layers.vector.local;

import com.google.j2objc.annotations.Weak;

import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.renderer.bucket.CircleBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.MeshBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.CircleStyle;
import org.oscim.theme.styles.ExtrusionStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.theme.styles.SymbolStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVectorTileLoader extends TileLoader implements RenderStyle.Callback {

  /**
   * Zoom level at which the zoom part of the line scale reaches 1; lower zooms are held at 1.
   */
  public final static byte STROKE_MIN_ZOOM = 12;
  static final Logger logger = LoggerFactory.getLogger(LocalVectorTileLoader.class);
  public static boolean USE_MESH_POLY = false;
  /**
   * Bucket levels run from 0 to LAYERS - 1; getValidLayer clamps element layers into this range.
   */
  protected final static byte LAYERS = 11;
  protected final static double STROKE_INCREASE = 1.4;

  protected ITileDataSource mTileDataSource;

  @Weak
  private final LocalVectorTileLayer layer;
  protected float mLineScale = 1;
  /**
   * State for the element and tile being processed; clearState resets the element fields after
   * each element and at completion.
   */
  protected LineBucket mCurLineBucket;
  protected MapElement mElement;
  protected RenderBuckets mBuckets;
  protected int mCurBucket;

  public LocalVectorTileLoader(final LocalVectorTileLayer layer) {
    super(layer.getManager());
    this.layer = layer;
  }

  @Override
  public void cancel() {

    if (mTileDataSource != null)
      mTileDataSource.cancel();

  }

  protected void clearState() {
    mCurLineBucket = null;
    mElement = null;
  }

  @Override
  public void completed(QueryResult result) {
    // Buckets are prepared once, after the source has sent every element, and before the tile is
    // handed on as complete.
    mBuckets.prepare();
    clearState();
    super.completed(result);
  }

  @Override
  public void dispose() {

    if (mTileDataSource != null)
      mTileDataSource.dispose();

  }

  @Override
  public boolean loadTile(MapTile tile) {
    if (mTileDataSource == null) {
      logger.error("no tile source is set");
      return false;
    }
    // The line scale grows by STROKE_INCREASE per zoom level above STROKE_MIN_ZOOM and is then
    // weighted by latitude, from 0.4 at the equator to 1.0 at the poles. For example, zoom 14
    // gives 1.4^2 = 1.96, which becomes about 0.78 at latitude 0.
    double latitude = MercatorProjection.toLatitude(tile.y);
    mLineScale = (float) Math.pow(STROKE_INCREASE, (tile.zoomLevel - STROKE_MIN_ZOOM));

    if (mLineScale < 1f) {
      mLineScale = 1;
    }
    mLineScale *= (float) Math.sin(Math.abs(latitude) * (Math.PI / 180)) * 0.6f + 0.4f;

    mBuckets = new RenderBuckets();
    // The buckets are attached to the tile before the query, so the elements that process adds
    // during the query land on this tile.
    tile.data = mBuckets;
    // A throwing source reports FAILED here, and loadTile still returns true because the failure
    // has already been passed on through completed.
    try {
      mTileDataSource.query(tile, this);
    } catch (NullPointerException e) {
      super.completed(QueryResult.FAILED);
      logger.error("NPE {} {}", tile, e.getMessage());
    } catch (Exception e) {
      super.completed(QueryResult.FAILED);
      logger.error("#1 {} {} {}", tile, e.getMessage(), mTileDataSource);
    }
    return true;
  }

  @Override
  public void process(MapElement element, MapElement pixel) {
    if (isCanceled())
      return;
    // check if the caller has already finished
    if (!mTile.state(2)) {
      return;
    }

    mElement = element;
    // Only polygon elements are rendered; elements of any other geometry type are ignored.
    if (element.type == GeometryBuffer.GeometryType.POLY) {
      mCurBucket = getValidLayer(mElement.layer);
      // The style comes from the layer, keyed by the element's "id" tag, so each polygon needs
      // that tag.
      renderArea(layer.getStyleForElement(element.tags.get("id").value), element.layer);
    }
    clearState();
  }

  @Override
  public void renderArea(AreaStyle area, int level) {

    int l = mCurBucket + level;

    // The mesh bucket is used when forced globally or when the style asks for a mesh; otherwise a
    // polygon bucket at the same level is used.
    if (USE_MESH_POLY || area.mesh) {
      MeshBucket ml = mBuckets.getMeshBucket(l);

      ml.area = area;
      ml.addMesh(mElement);
    } else {
      PolygonBucket pl = mBuckets.getPolygonBucket(l);
      pl.area = area;
      pl.addPolygon(mElement);
    }
  }

  @Override
  public void renderCircle(CircleStyle circle, int level) {
    int l = mCurBucket + level;

    CircleBucket cl = mBuckets.getCircleBucket(l);
    cl.circle = circle;
    cl.addCircle(mElement);
  }

  @Override
  public void renderExtrusion(ExtrusionStyle style, int level) {

  }

  @Override
  public void renderSymbol(SymbolStyle symbol) {

  }

  @Override
  public void renderText(TextStyle text) {

  }

  @Override
  public void renderWay(LineStyle line, int level) {

    int l = mCurBucket + level;

    // Plain lines use a LineBucket, while stippled or textured lines use a LineTexBucket.
    if (line.stipple == 0 && line.texture == null) {
      LineBucket ll = mBuckets.getLineBucket(l);

      // The style, scale and extents are set only by the first line added to a bucket level; later
      // lines at that level share them. Fixed-width styles ignore the tile's line scale.
      if (ll.line == null) {
        ll.line = line;
        ll.scale = line.fixed ? 1 : mLineScale;
        ll.setExtents(-16, Tile.SIZE + 16);
      }

      // Outline styles only set up the bucket and add no geometry of their own.
      if (!line.outline)
        ll.addLine(mElement);

    } else {
      /* polygon stipple / textured line */
      LineTexBucket lt = mBuckets.getLineTexBucket(l);

      if (lt.line == null) {
        lt.line = line;
        lt.scale = line.fixed ? 1 : mLineScale;
        lt.setExtents(-16, Tile.SIZE + 16);
      }
      lt.addLine(mElement);
    }
  }

  /**
   * The previous source is disposed before it is replaced.
   */
  public void setDataSource(ITileDataSource tileDataSource) {
    this.dispose();
    this.mTileDataSource = tileDataSource;
  }

  /**
   * Clamps a layer into 0..LAYERS-1, for example -3 becomes 0, 15 becomes 10 and 4 stays 4.
   */
  private static int getValidLayer(int layer) {
    if (layer < 0) {
      return 0;
    } else if (layer >= LAYERS) {
      layer = LAYERS - 1;
    }
    return layer;
  }
}
