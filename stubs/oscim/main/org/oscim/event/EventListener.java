// Stand-in for the forked VTM library (org.oscim.event.EventListener): marker for listeners.
package org.oscim.event;

public interface EventListener {
}
