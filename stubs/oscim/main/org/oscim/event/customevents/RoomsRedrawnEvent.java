// Stand-in for the forked VTM library (org.oscim.event.customevents.RoomsRedrawnEvent,
// fork-only): fired on Map.events after a frame in which a LocalVectorTileLayer's tiles were
// loaded or reloaded (see org.oscim.layers.tile.TileLayer).
package org.oscim.event.customevents;

import org.oscim.event.Event;

public class RoomsRedrawnEvent extends Event {
}
