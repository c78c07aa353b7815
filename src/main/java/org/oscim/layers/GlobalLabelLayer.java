package org.oscim.layers;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.customevents.RoomsRedrawnEvent;
import org.oscim.map.Map;
import org.oscim.renderer.label.AbstractLabelAntiSuperPoser;
import org.oscim.renderer.label.LabelAntiSuperposer;
import org.oscim.renderer.label.LabelRenderer;

/**
 * The GlobalLabelLayer is responsible for determining the location and positioning of map labels based
 * on the map position and logically helps with the anti-superposing of map labels.
 */

public class GlobalLabelLayer extends Layer implements Map.UpdateListener {
  /**
   * Renderer kept under its own type so setToFirstRun can be called without casting mRenderer.
   */
  private final LabelRenderer labelRenderer;

  public GlobalLabelLayer(Map map) {
    super(map);
    // The instance is not stored here; onDetach and reset reach the anti-superposer only through
    // AbstractLabelAntiSuperPoser.shared().
    new LabelAntiSuperposer(map);
    labelRenderer = new LabelRenderer();
    mRenderer = labelRenderer;
    mMap.events.bind(this);
  }

  @Override
  public void onDetach() {
    // Shared anti-superposer state is detached before the event binding is dropped.
    AbstractLabelAntiSuperPoser.shared().detach();
    mMap.events.unbind(this);
  }


  @Override
  public void onMapEvent(Event e, MapPosition mapPosition) {
    // Redrawn rooms invalidate label placement, so the renderer starts over as on its first run.
    if (e instanceof RoomsRedrawnEvent) {
      if (labelRenderer != null) {
        labelRenderer.setToFirstRun();
      }
    }
  }

  /**
   * Clears the shared anti-superposer and restarts label placement from scratch.
   */
  public void reset() {
    AbstractLabelAntiSuperPoser.shared().reset();
    labelRenderer.setToFirstRun();
  }
}
