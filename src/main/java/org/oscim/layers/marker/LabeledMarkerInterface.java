/*
 * Declares a marker that also exposes a text label for rendering.
 */
package org.oscim.layers.marker;

import org.oscim.renderer.other.VTMTextItemWrapper;

public interface LabeledMarkerInterface extends MarkerInterface {
    VTMTextItemWrapper getLabel();
}
