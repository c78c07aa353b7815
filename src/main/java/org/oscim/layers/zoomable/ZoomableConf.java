/*
 * Holds a set of zoom ranges for one layer; a zoom level counts as inside when any stored range
 * contains it.
 */
package org.oscim.layers.zoomable;

import java.util.LinkedList;
import java.util.List;

public class ZoomableConf{
    private final List<ZoomBounds> zoomBounds;

    public ZoomableConf() {
        this.zoomBounds = new LinkedList<>();
    }

    /**
     * A range is rejected when its min or max falls inside a stored range, e.g. [4,6] against a
     * stored [5,10].
     */
    private boolean isRangeFree(ZoomBounds passedBounds){
        for(ZoomBounds zoomBound : this.zoomBounds){
            if(zoomBound.isWithinZoomRange(passedBounds)){
                return false;
            }
        }
        return true;
    }

    public boolean addZoomBounds(ZoomBounds bounds){
        if(isRangeFree(bounds)){
            zoomBounds.add(bounds);
            return true;
        }
        return false;
    }

    public boolean isWithinBounds(int zoomLevel){
        for(ZoomBounds zoomBound: zoomBounds){
            if(zoomBound.isWithinBounds(zoomLevel)){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first stored range whose min and max equal those given.
     */
    public void removeZoomBounds(ZoomBounds bounds){
        zoomBounds.remove(bounds);
    }

    public ZoomableConf(ZoomBounds bound) {
        this();
        addZoomBounds(bound);
    }

    /**
     * Ranges that overlap earlier ones are dropped silently, since addZoomBounds's result is
     * ignored here.
     */
    public ZoomableConf(ZoomBounds ... zoomBounds) {
        this();
        for(ZoomBounds bounds: zoomBounds){
            addZoomBounds(bounds);
        }
    }

    public ZoomableConf(List<ZoomBounds> zoomBounds) {
        this();
        for(ZoomBounds bound: zoomBounds){
            addZoomBounds(bound);
        }
    }
}
