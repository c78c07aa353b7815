/*
 * Abstract tracker for room and POI image loading: callers set the expected totals, count each
 * completion and poll isDone, while subclasses supply onLoaded, which nothing here calls.
 */
package com.bririrex.interfaces;

public abstract class RoomImageLoaded {

    public volatile int roomsDoneCount = 0;
    public volatile int poisDoneCount = 0;
    public volatile int totalRooms = -1;
    public volatile int totalPois = -1;

    public RoomImageLoaded() {
    }

    public void addCompletePoi() {
        this.poisDoneCount++;
    }

    public void addCompleteRoom() {
        this.roomsDoneCount++;
    }

    public abstract void onLoaded(boolean finished);

    /**
     * Totals start at -1, so this stays false until both totals are set; totals of 0 with no
     * completions count as done.
     */
    public boolean isDone() {
        return this.totalPois == this.poisDoneCount && this.totalRooms == this.roomsDoneCount;
    }

    public void reset() {
        this.totalRooms = -1;
        this.totalPois = -1;
        this.roomsDoneCount = 0;
        this.poisDoneCount = 0;
    }

    public void setTotalPois(int totalPois) {
        this.totalPois = totalPois;
    }

    public void setTotalRooms(int totalRooms) {
        this.totalRooms = totalRooms;
    }
}
