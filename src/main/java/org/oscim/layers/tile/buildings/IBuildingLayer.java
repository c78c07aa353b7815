/*
 * Contract for layers that may replace a map element before it is extruded.
 */
package org.oscim.layers.tile.buildings;

import org.oscim.core.MapElement;
import org.oscim.theme.styles.ExtrusionStyle;

public interface IBuildingLayer{

    public MapElement preprocessMapElement(MapElement element, ExtrusionStyle extrusionStyle);
}
