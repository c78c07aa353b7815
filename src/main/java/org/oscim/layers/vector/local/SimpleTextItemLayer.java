package org.oscim.layers.vector.local;

import com.google.j2objc.annotations.Weak;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.oscim.core.GeometryBuffer;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.drawables.LocalDrawable;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.label.AbstractLabelAntiSuperPoser;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.TextStyle;
import org.oscim.utils.Parameters;
import org.oscim.utils.geom.GeometryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On each map update, builds screen-space labels for the registered drawables and hands them to
 * the shared overlap handler.
 */
public class SimpleTextItemLayer implements VectorTileRenderer.MapUpdateListener {

  public static final int MIN_ZOOM_LEVEL_FOR_ROOM_LABELS = 15;
  static final Logger logger = LoggerFactory.getLogger(SimpleTextItemLayer.class);
  /**
   * A copy-on-write set lets drawables be added or removed while update() iterates over a
   * snapshot.
   */
  private final Set<LocalDrawable> drawables = new CopyOnWriteArraySet<>();
  /**
   * Holds four x,y corner pairs of the viewport extents.
   */
  private final float[] screenPolygon = new float[8];
  protected int mExtents = Parameters.VIEWPORT_EXTENT;
  @Weak
  private Map map;
  private boolean enabled = true;

  public SimpleTextItemLayer(Map map) {
    this.map = map;
  }

  public void addDrawable(LocalDrawable localDrawable) {
    drawables.add(localDrawable);
  }

  public void clear() {
    drawables.clear();
  }

  public void dispose() {
    map = null;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void removeDrawable(LocalDrawable localDrawable) {
    drawables.remove(localDrawable);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void update(GLViewport v) {
    if (!this.enabled)
      return;
    try {

      // No labels are registered below zoom 15.
      if (v.pos.zoomLevel < MIN_ZOOM_LEVEL_FOR_ROOM_LABELS)
        return;

      if (drawables != null) {

        // Get the extents of the viewport (zoomed out)
        v.getMapExtents(screenPolygon, mExtents);

        for (LocalDrawable localDrawable : drawables) {

          // Skip drawables without a text item
          if (localDrawable.getTextItemWrapper() == null)
            continue;

          // Don't show the text if we are out of the zoom levels
          if (localDrawable.getMinZoom() > v.pos.zoomLevel || localDrawable.getMaxZoom() < v.pos.zoomLevel)
            continue;

          // Get the text item wrapper
          VTMTextItemWrapper textItemWrapper = localDrawable.getTextItemWrapper();

          // Don't add the text if there is no text
          if (textItemWrapper.text == null || textItemWrapper.text.length() <= 0)
            continue;

          // Get a text item from the pool
          TextItem textItem = TextItem.pool.get();

          // Compute the scale of the tile
          double mx = v.pos.x;
          double my = v.pos.y;
          int position = Tile.SIZE;
          double mscale = v.pos.scale;
          // Mercator x and y run from 0 to 1, so this equals the whole world's width in pixels at
          // the current scale.
          double tileScale = Tile.SIZE * mscale;

          // Create the fake geometry point
          GeometryBuffer labelPt = new GeometryBuffer(1, 2);
          labelPt.startPoints();
          // The coordinates passed to set() below are overwritten by the projected x and y further
          // down.
          Point labelCoordsPoint = labelPt.getPoint(0);

          // Project the geo point to the screen point
          Point outPoint = new Point(0, 0);
          v.toScreenPoint(textItemWrapper.p, outPoint);

          // Use the fake geo point as the initial coordinates
          double px = labelCoordsPoint.getX();
          double py = labelCoordsPoint.getY();
          String labelText = textItemWrapper.text;
          TextStyle labelStyle = textItemWrapper.style;
          // Half the world width in pixels, truncated to a long.
          long horizontalRadius = (long) (position * mscale) >> 1;

          // Set the label, coordinates and style
          textItem.set(px, py, labelText, labelStyle);

          // Keep the screen point for converting between coordinate and screen space
          textItem.screenPoint = outPoint;

          // Add the text item
          textItemWrapper.item = textItem;

          // Fix the text style
          if (textItem.text == null && textItemWrapper.style != null) {
            textItem.text = textItemWrapper.style;
          }

          // Project the geopoint
          Point out = new Point();
          MercatorProjection.project(textItemWrapper.p, out);

          // Assign the converted values to the text item
          textItemWrapper.item.x = (float) ((out.x - mx) * tileScale);
          textItemWrapper.item.y = (float) ((out.y - my) * tileScale);

          // Wraps the label onto the nearest world copy. With world width W, an x of 0.7W becomes
          // 0.7W - W = -0.3W.
          if (textItemWrapper.item.x > horizontalRadius)
            textItemWrapper.item.x -= (horizontalRadius << 1);
          else if (textItemWrapper.item.x < -horizontalRadius)
            textItemWrapper.item.x += (horizontalRadius << 1);

          // Don't add the item if it's not in the rectangle
          if (!GeometryUtils.pointInPoly(textItemWrapper.item.x, textItemWrapper.item.y, screenPolygon, 8, 0))
            continue;

          // Allow fading
          textItemWrapper.allowFading = true;

          // Set the parent of the text item & set the fade mode + alpha
          textItemWrapper.item.setParent(textItemWrapper);
          textItemWrapper.item.setCurrentFadeMode(textItemWrapper.fadeMode);
          textItemWrapper.item.setAlpha(textItemWrapper.alpha);

          // Register the label for overlap handling
          AbstractLabelAntiSuperPoser.shared().registerLabel(textItemWrapper.item);
        }
      }
    } catch (Exception e) {
      // One exception ends this frame's loop, so the remaining drawables get no label until the
      // next update.
      logger.error("Failed to draw Room Image", e);
    }
  }

  public void updateMapRef(Map map) {
    this.map = map;
  }
}
