package org.oscim.layers.zoomable;

/**
 * Inclusive range of zoom levels; minZoom may equal maxZoom to cover a single level.
 */
public class ZoomBounds{
    private final int minZoom;
    private final int maxZoom;


    public ZoomBounds(int minZoom, int maxZoom) {
        if(minZoom > maxZoom){
            throw new IllegalArgumentException("MinZoomLevel must be smaller or equal than MaxZoomLevel");
        }
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }

        ZoomBounds that = (ZoomBounds) o;
        if(minZoom != that.minZoom){
            return false;
        }
        return maxZoom == that.maxZoom;
    }

    @Override
    public int hashCode() {
        // Built from both fields to stay consistent with equals; e.g. bounds 3..10 hash to 31*3+10
        // = 103.
        int result = minZoom;
        result = 31 * result + maxZoom;
        return result;
    }

    public boolean isWithinBounds(int zoomLevel){
        return zoomLevel >= this.minZoom && zoomLevel <= this.maxZoom;
    }

    /**
     * True when either end of the passed bounds lies inside this range, ends included.
     */
    protected boolean isWithinZoomRange(ZoomBounds zoomBound) {
        //If the minZoom of the passed bounds is within my bounds, return true
        if(zoomBound.minZoom < this.minZoom || zoomBound.minZoom > this.maxZoom) {
            //If the maxZoom of the passed bounds is out of my bounds, return false
            return zoomBound.maxZoom <= this.maxZoom && zoomBound.maxZoom >= this.minZoom;
        }
        return true;
    }
}
