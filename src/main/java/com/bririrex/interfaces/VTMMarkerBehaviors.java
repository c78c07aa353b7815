/*
 * Contract of paired getters and setters for a marker's byte zoom range, floor, hidden flag and
 * visibility while navigating.
 */
package com.bririrex.interfaces;

public interface VTMMarkerBehaviors {

    byte getMaxZoom();

    byte getMinZoom();

    int getFloor();

    boolean isShownWhileNavigating();

    boolean isHidden();

    void setShownWhileNavigating(boolean shownWhileNavigating);

    void setFloor(int floor);

    void setMaxZoom(byte maxZoom);

    void setMinZoom(byte minZoom);

    void setHidden(boolean hidden);

}
