package org.oscim.renderer.label;

import org.oscim.backend.GLAdapter;
import org.oscim.core.MapPosition;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextureBucket;

public class LabelRenderer extends BucketRenderer {

	private final MapPosition lastPosition = new MapPosition();
	private int settleCount = 10;	// remaining full sparse-out passes before only animating

	@Override
	public void render(GLViewport viewport) {

		GLState.test(false, false);

		// Ratio of current to compiled scale, e.g. viewport scale 4 over compiled 2 gives 2.
		float div = (float) (viewport.pos.scale / mMapPosition.scale);

		setMatrix(viewport, false);

		RenderBucket l = buckets.get();

		for (; l != null; l = TextureBucket.Renderer.draw(l, viewport, rendererProperties, div)){

		}

		// Registered labels are dropped after each frame and must be registered again before the
		// next update.
		AbstractLabelAntiSuperPoser.shared().clean();
	}

	/**
	 * Resets the settle counter and the last position so that the next update runs a full sparse-out pass.
	 */
	public void setToFirstRun(){
		settleCount = 10;
		// A position no real view has, so the next bearing and scale comparison fails.
		lastPosition.set(-10000,-10000,-10000);
	}

	@Override
	public synchronized void update(GLViewport v) {

		mMapPosition.copy(v.pos);
		mInitialized = true;

		// unchanged bearing and scale after settling: only animate the labels
		boolean lt = GLAdapter.IOS_QUIRKS;
		// With IOS_QUIRKS every update runs a full sparse-out pass.
		if (!lt
				&& lastPosition.getBearing() == v.pos.getBearing()
				&& lastPosition.scale == v.pos.scale
				&& this.settleCount == 0) {
			AbstractLabelAntiSuperPoser.shared().animateOnly(v);
			buckets.set(AbstractLabelAntiSuperPoser.shared().getCurrentBucket());
			compile();
			setReady(true);
			return;
		}

		// The counter drops only on completed passes and is restored only by setToFirstRun.
		v.getMapPosition(lastPosition);

		// run LabelAntiSuperPoser to find visible labels
		if (AbstractLabelAntiSuperPoser.shared().sparseOutItems(v) && this.settleCount != 0)
			--this.settleCount;

		buckets.set(AbstractLabelAntiSuperPoser.shared().getCurrentBucket());

		compile();
		setReady(true);
	}
}
