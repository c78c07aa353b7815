package org.oscim.renderer.label;

import org.oscim.layers.tile.vector.labeling.Label;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextItem;

/**
 * the LabelAntiSuperPoser tries to ensure that labels do not overlap
 *
 * Singleton
 *
 */
public abstract class AbstractLabelAntiSuperPoser {

	/** the registered instance; a No-Op instance is created on demand if none is registered */
	protected static AbstractLabelAntiSuperPoser Instance;

	public abstract void clean();

	public abstract void animateOnly(GLViewport viewport);

	/** registers a label with the LabelAntiSuperPoser */
	public abstract void registerLabel(TextItem t);

	/** conducts sparse-out checks for the registered labels and returns true if the label task completed */
	public abstract boolean sparseOutItems(GLViewport mapViewPos);

	public abstract boolean isOverlappingNode(Label l);

	public abstract boolean isOverlappingWay(float svgPaintWidth, float originY, double scale, Label l);

	public abstract void detach();

	public abstract void reset();

	public abstract boolean isUpdating();

	/**
	 * May return null, as the No-Op instance does.
	 */
	public abstract RenderBucket getCurrentBucket();

	/**
	 * Every implementation locks on the object returned here. The No-Op constructor assigns
	 * Instance itself, so the fallback is created only while nothing is registered.
	 */
	public static AbstractLabelAntiSuperPoser shared() {
		// if there's no instance whatsoever, we create an instance which does nothing.
		if (Instance == null) AbstractLabelAntiSuperPoser.Instance = new NoOpLabelAntiSuperposer();
		return Instance;
	}
}
