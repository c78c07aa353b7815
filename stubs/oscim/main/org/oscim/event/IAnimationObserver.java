// Stand-in for the forked VTM library (org.oscim.event.IAnimationObserver, fork-only): told the
// map position at every animation step.
package org.oscim.event;

import org.oscim.core.MapPosition;

public interface IAnimationObserver {
    void update(MapPosition mapPosition);
}
