/*
 * Holds a label's text, style, priority, geographic pivot, alpha and fade state next to the
 * TextItem it wraps. equals and hashCode use only the pivot, alpha and fade mode. compareTo orders
 * by priority, then text length, then latitude, then visible before hidden, so two wrappers can
 * compare as 0 while not being equal. nextLabelPosition flips a hidden label between below and
 * above its node, at most once every 100 ms.
 */
package org.oscim.renderer.other;

import com.google.j2objc.annotations.Weak;

import java.util.Objects;

import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.theme.styles.TextStyle;

/**
 * Wrapper class for TextItems, to have them a bit more accessible outside of the Renderer /
 * implementation context
 *
 */
public class VTMTextItemWrapper implements Comparable<VTMTextItemWrapper> {
	public static final int ICON_REPLACEMENT_DELAY_MS = 100;
	private boolean fresh = true;
	public float alpha = 0;
	public boolean shouldClusterOut= false;

	public enum FadeMode {
		FADE_IN,
		FADE_OUT,
		VISIBLE,
		HIDDEN,
		UNDETERMINED
	}

	@Weak
    public TextItem item;

	public boolean allowFading = false;

	public FadeMode fadeMode = FadeMode.HIDDEN;

	/**
	 * Where a label is placed relative to its node.
	 */
	public enum LabelPositioning {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT
	};

	public LabelPositioning labelPositioning = LabelPositioning.BOTTOM;

	/** time of the last label position change, in milliseconds */
	private long lastPositionChangeMillis = 0;

	private int positionAttempts = 0;

	public String text;
	public TextStyle style;
	public int priority;
	public GeoPoint p;

	public VTMTextItemWrapper(final String text, final TextStyle style, final GeoPoint p, final int priority) {
		this.text = text;
		this.style = style;
		this.p = p;
		this.priority = priority;
	}

	public VTMTextItemWrapper(final String text, final TextStyle style, final int priority) {
		this.text = text;
		this.style = style;
		this.priority = priority;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		final VTMTextItemWrapper that = (VTMTextItemWrapper) o;

		if (Float.compare(that.alpha, alpha) != 0)
			return false;

		if (!Objects.equals(p, that.p))
			return false;

        return fadeMode == that.fadeMode;
	}

	@Override
	public int hashCode() {
		int result = p != null ? p.hashCode() : 0;
		// Alpha 0.0f hashes as 0, while -0.0f hashes by its bits. This matches equals, which uses
		// Float.compare and so treats the two zeros as different.
		result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
		result = 31 * result + (fadeMode != null ? fadeMode.hashCode() : 0);
		return result;
	}

	public boolean isNew() {
		return fresh;
	}

	public boolean nextLabelPosition(){
		// Returns false unless the label is HIDDEN and at least 100 ms have passed since the last
		// change. For example, a change at 1000 ms and a call at 1050 ms returns false.
		if (fadeMode != FadeMode.HIDDEN
				|| (DateTimeAdapter.instance.getCurrentMillis() - this.lastPositionChangeMillis) < ICON_REPLACEMENT_DELAY_MS)
			return false;

		++positionAttempts;

		this.lastPositionChangeMillis = DateTimeAdapter.instance.getCurrentMillis();

		if (positionAttempts == 0) {
			return false;
		}

		// BOTTOM and TOP swap with each other. LEFT and RIGHT stay as they are, yet the method
		// still returns true and records the change time.
		switch (labelPositioning) {
			case BOTTOM:
				labelPositioning = LabelPositioning.TOP;
				break;
			case TOP:
				labelPositioning = LabelPositioning.BOTTOM;
				break;
			case LEFT:
				// left and right positions are not toggled
				break;
			case RIGHT:
				break;
		}

		return true;
	}

	public void setLabelPivot(final GeoPoint p){
		this.p = p;
	}
	public void setNew(final boolean b) {
		this.fresh = b;
	}

	@Override
	public int compareTo(final VTMTextItemWrapper o) {
		int value = Integer.compare(priority, o.priority);

		if (value == 0)
			value = Integer.compare(text.length(), o.text.length());

		if (value == 0)
			value = Double.compare(p.lat, o.p.lat);

		// on a tie, hidden items sort after visible ones
		if (value == 0) {
			// Only a HIDDEN versus VISIBLE pair is reordered. Any other pair of fade modes keeps
			// the tie of 0.
			if (fadeMode == FadeMode.HIDDEN && o.fadeMode == FadeMode.VISIBLE) {
				return 1;
			} else if (fadeMode == FadeMode.VISIBLE && o.fadeMode == FadeMode.HIDDEN) {
				return -1;
			}
		}

		return value;
	}
}
