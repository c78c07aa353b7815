/*
 * Becomes the shared instance when no real anti-superposer has been registered. The constructor
 * logs a warning and installs itself as Instance. Every method does nothing: register, clean,
 * animate, detach and reset have empty bodies, and both overlap checks and isUpdating return
 * false. sparseOutItems returns true, and getCurrentBucket returns null, so LabelRenderer counts
 * down its settle counter on each update but never receives a label bucket to draw.
 */
package org.oscim.renderer.label;

import org.oscim.layers.tile.vector.labeling.Label;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this LabelAntiSuperPoser is instantiated if there is none registered; it sets itself as
 * Instance in AbstractLabelAntiSuperPoser
 *
 */
public class NoOpLabelAntiSuperposer extends AbstractLabelAntiSuperPoser {
	final static Logger log = LoggerFactory.getLogger(NoOpLabelAntiSuperposer.class);

	public NoOpLabelAntiSuperposer(){
		log.warn("No LabelAntiSuperPoser registered, falling back to No-Op");
		AbstractLabelAntiSuperPoser.Instance = this;
	}

	@Override
	public void clean() {}

	@Override
	public void animateOnly(GLViewport viewport) {}

	@Override
	public void registerLabel(TextItem t) {}

	@Override
	public boolean sparseOutItems(GLViewport mapViewPos) {
		return true;
	}

	@Override
	public boolean isOverlappingNode(Label l) {
		return false;
	}

	@Override
	public boolean isOverlappingWay(float svgPaintWidth, float originY, double scale, Label l){
		return false;
	}

	@Override
	public void detach() {}

	@Override
	public void reset(){}

	@Override
	public boolean isUpdating(){
		return false;
	}

    @Override
    public RenderBucket getCurrentBucket() {
        return null;
    }
}
