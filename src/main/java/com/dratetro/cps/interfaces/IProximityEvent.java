/*
 * A proximity event that can be triggered, carrying typed data, an identifier, a floor, a flag for
 * whether the floor is checked, and constraints. Constraints are set one at a time but read back
 * as a list.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.abstracts.ProximityConstraint;

import java.util.List;

public interface IProximityEvent<E extends ProximityEventData<?, ?>> {
    E getEventData();

    int getIdentifier();

    void setIdentifier(int identifier);

    int getFloor();

    void setFloor(int floor);

    boolean getCheckFloor();

    void setCheckFloor(boolean checkFloor);

    void setConstraint(ProximityConstraint constraint);

    List<ProximityConstraint> getConstraint();

    void trigger(boolean forceTrigger);
}
