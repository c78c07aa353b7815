// Stand-in for the forked VTM library (org.oscim.event.eventInterfaces.VTMMapPositionInterface,
// fork-only): told when the map bearing changes.
package org.oscim.event.eventInterfaces;

public interface VTMMapPositionInterface {
    void onBearingChanged(float bearing);
}
