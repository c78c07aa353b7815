// Stand-in for the forked VTM library (org.oscim.event.customevents.MarkerClusteringReady,
// fork-only): fired on Map.events once a clustering pass has no marker left fading.
package org.oscim.event.customevents;

import org.oscim.event.Event;

public class MarkerClusteringReady extends Event {
}
