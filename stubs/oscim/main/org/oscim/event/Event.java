// Stand-in for the forked VTM library (org.oscim.event.Event): an event identity; listeners
// compare events by reference or by subclass.
package org.oscim.event;

public class Event {
}
