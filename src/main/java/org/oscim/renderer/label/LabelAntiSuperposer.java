/*
 * Keeps a set of registered text items and a text bucket that it fills with the labels to draw,
 * fading out labels that collide. The constructor makes this object the shared instance, and every
 * public method locks on the object returned by shared(), so callers on different threads work on
 * one set and one bucket. sparseOutItems runs the full pass: each non-empty item is placed, tested
 * against the others, and copied into the bucket. animateOnly only refills the bucket with
 * registered items inside the viewport. After detach, both passes return early because the map is
 * gone.
 */
package org.oscim.renderer.label;

import java.util.LinkedHashSet;

import org.oscim.core.Point;
import org.oscim.layers.tile.vector.labeling.Label;
import org.oscim.layers.tile.vector.labeling.LabelPlacement;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextBucket;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.utils.Parameters;
import org.oscim.utils.geom.GeometryUtils;
import org.oscim.utils.geom.OBB2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelAntiSuperposer extends AbstractLabelAntiSuperPoser {
	public final static Logger log = LoggerFactory.getLogger(LabelAntiSuperposer.class);

	private TextBucket textBucket = new TextBucket();
	/**
	 * Filled by getMapExtents on each animateOnly call and then read by pointInPoly as a polygon
	 * of eight floats.
	 */
	private final float[] viewportExtents = new float[8];
	protected int mExtents = Parameters.VIEWPORT_EXTENT;

	/**
	 * A LinkedHashSet, so both passes visit items in registration order, and an item equal to one
	 * already registered is not added again.
	 */
	private final LinkedHashSet<TextItem> registeredItems = new LinkedHashSet<>();
	private boolean resetRequested = false;
	private boolean updating = false;
	private Map map;

	public LabelAntiSuperposer(final Map map) {
		Instance = this;
		this.map = map;
	}

	@Override
	public void animateOnly(final GLViewport viewport) {
		synchronized (shared()) {
			if (this.map == null || this.map.viewport() == null) {
				this.updating = false;
				return;
			}

			this.map.viewport().getMapExtents(viewportExtents, mExtents);
			// isUpdating reports true only while this loop and the label task are running.
			this.updating = true;
			for (TextItem item : registeredItems) {
				// An item goes into the bucket only if it has a parent with a non-null point and
				// its x,y lies inside the current viewport polygon.
				if (item != null
						&& item.getParent() != null
						&& item.getParent().p != null
						&& GeometryUtils.pointInPoly(item.x, item.y, viewportExtents, 8, 0)) {
					textBucket.addTextInternal(item);
				}
			}
			textBucket.runLabelTask();
			this.updating = false;
		}
	}

	@Override
	public void clean() {
		synchronized (shared()) {
			// After detach the bucket is null, so clean only empties the set and does not create a
			// new bucket.
			if (textBucket != null) {
				textBucket.clear();
				textBucket = new TextBucket();
			}
			registeredItems.clear();
		}
	}

	@Override
	public void detach() {
		synchronized (shared()) {
			if (textBucket != null)
				textBucket.clear();
			textBucket = null;
			map = null;
		}
	}

	@Override
	public RenderBucket getCurrentBucket() {
		synchronized (shared()) {
			return textBucket;
		}
	}

	@Override
	public boolean isOverlappingNode(final Label l) {
		if (!Parameters.GLOBAL_OVERLAPPING_NODE_CHECKS) return false;

		synchronized (shared()) {
			for (TextItem item : registeredItems) {
				if (item != null && item.text != null && item.allowFading()) {
					// This margin is 25, against 5 for the way check below, so node labels are
					// kept further apart.
					final double minimumDistanceBetweenTextElements = 25;

					// The registered item is copied into a throwaway Label and placed at the
					// item's own x,y, so its comparison box is built without moving the item.
					Label nodeElement = new Label();
					nodeElement.clone(item);
					Point placedNodePoint = new Point();
					nodeElement.screenPoint = placedNodePoint;
					nodeElement.x = placedNodePoint.x = item.x;
					nodeElement.y = placedNodePoint.y = item.y;
					nodeElement.placeLabelFrom(nodeElement.width, nodeElement.text.fontHeight);

					Point placedLabelPoint = new Point();
					// The candidate gets a new screenPoint and is placed again on every loop
					// iteration. The method returns on the first overlap and changes no registered
					// item.
					l.screenPoint = placedLabelPoint;
					placedLabelPoint.x = l.x;
					placedLabelPoint.y = l.y;
					l.placeLabelFrom(l.width, l.text.fontHeight);

					if (nodeElement.bboxOverlaps(l, (float) minimumDistanceBetweenTextElements))
						return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean isOverlappingWay(final float svgPaintWidth, final float originY, final double scale, final Label l) {
		if (!Parameters.GLOBAL_OVERLAPPING_WAY_CHECKS) return false;

		synchronized (shared()) {
			for (TextItem item : registeredItems) {
				if (item != null && item.text != null && item.allowFading()) {
					final double minimumDistanceBetweenTextElements = 5;

					Label nodeElement = new Label();
					nodeElement.clone(item);
					Point placedNodePoint = new Point();
					nodeElement.screenPoint = placedNodePoint;
					// Item coordinates are shifted by the paint width and originY, then scaled.
					// For example, svgPaintWidth 10, item.x 5 and scale 2 give x = 30.
					nodeElement.x = placedNodePoint.x = (float) ((svgPaintWidth + item.x) * scale);
					nodeElement.y = placedNodePoint.y = (float) ((originY + item.y) * scale);
					item.placeLabelFrom(item.width, item.text.fontHeight);
					LabelPlacement.placeLabelFrom(nodeElement, item);
					// The box is padded by 3 in both width and height around the placed label.
					nodeElement.bbox = new OBB2D(nodeElement.x, nodeElement.y,
							nodeElement.x1, nodeElement.y1, 3 + nodeElement.width,
							3 + nodeElement.text.fontHeight);

					if (Label.bboxOverlaps(nodeElement, l, (float) minimumDistanceBetweenTextElements)) {
						// Unlike the node check, a hit here also fades out the registered item
						// before returning true.
						item.fadeOut();
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	public boolean isUpdating() {
		synchronized (shared()) {
			return updating;
		}
	}

	@Override
	public void registerLabel(final TextItem t) {
		synchronized (shared()) {
			// Items without a parent are dropped, because sparseOutItems calls getParent() on
			// every registered item.
			if (t.getParent() != null) {
				registeredItems.add(t);
			}
		}
	}

	@Override
	public void reset() {
		synchronized (shared()) {
			// sparseOutItems later overwrites this flag from the result of runLabelTask.
			resetRequested = true;
			if (textBucket != null)
				textBucket.force();
		}
	}

	@Override
	public boolean sparseOutItems(final GLViewport mapViewPos) {
		synchronized (shared()) {
			// With no map or viewport, this reports the pass as complete, so LabelRenderer still
			// counts down its settle counter.
			if (this.map == null || this.map.viewport() == null)
				return true;

			for (final TextItem item : registeredItems) {

				// Items with an empty label are neither compared nor added to the bucket.
				if (item.label.isEmpty())
					continue;

				item.placeLabelFrom(item.width, item.text.fontHeight);

				for (TextItem check : registeredItems) {

					if (check == null || check.text == null)
						continue;

					// If the outer item is hidden, every check is skipped, so a hidden item fades
					// out no other label.
					if (item.hidden() || check.equals(item) || item.label.isEmpty() || !check.allowFading() || check.hidden())
						continue;

					if (check.currentFadeMode() == VTMTextItemWrapper.FadeMode.FADE_OUT)
						continue;

					check.placeLabelFrom(check.width, check.text.fontHeight);

					// On a hit within a margin of 5, the other label is set to fade out and the
					// scan stops. Each item therefore fades at most one other label per pass.
					if (item.bboxOverlaps(check, 5)) {
						check.setCurrentFadeMode(VTMTextItemWrapper.FadeMode.FADE_OUT);
						// stop at the first overlapping label
						break;
					}
				}

				// A hidden item that is not already fading is set to fade in. Hidden or not, each
				// non-empty item is then added to the bucket.
				if (item.hidden() && !item.fading()) {
					item.setCurrentFadeMode(VTMTextItemWrapper.FadeMode.FADE_IN);
				}

				item.getParent().setNew(false);
				textBucket.addTextInternal(item);
			}

			// If runLabelTask reports it did not finish, the method returns false, and
			// LabelRenderer keeps its settle counter unchanged.
			resetRequested = !textBucket.runLabelTask();

			this.updating = false;

			return !resetRequested;
		}
	}
}
