/*
 * Switches a set of other layers on and off according to the map's zoom level. Each layer is held
 * by a weak reference together with its ZoomableConf of ranges. The constructor reads the current
 * zoom and binds to map events, onMapEvent reruns the check only when the zoom changes, and
 * onDetach unbinds.
 */
package org.oscim.layers.zoomable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class ZoomDependentGroupLayer extends Layer implements Map.UpdateListener {

    /**
     * Weak keys let grouped layers be collected; entries whose layer is gone are skipped but stay
     * in the map.
     */
    private final java.util.Map<WeakReference<Layer>, ZoomableConf> layerConfs;
    private int zoomLevel;

    public ZoomDependentGroupLayer(Map map){
        super(map);
        layerConfs = new HashMap<>();
        MapPosition mapPosition = new MapPosition();
        map.viewport().getSyncMapPosition(mapPosition);
        zoomLevel = mapPosition.zoomLevel;
        map.events().bind(this);
    }

    private void updateLayersForZoom(MapPosition mapPosition){
        zoomLevel = mapPosition.zoomLevel;
        for(java.util.Map.Entry<WeakReference<Layer>, ZoomableConf> entry : layerConfs.entrySet()){
            Layer layer = entry.getKey().get();
            if(layer == null){
                continue;
            }

            ZoomableConf conf = entry.getValue();
            // Only state changes are made: an enabled layer outside every range is disabled, and a
            // disabled layer inside one is enabled. With ranges [5,10], zooming to 12 disables the
            // layer and zooming back to 7 enables it again.
            if(!layer.isEnabled() || conf.isWithinBounds(zoomLevel)){
                if(!layer.isEnabled() && conf.isWithinBounds(zoomLevel)){
                    layer.setEnabled(true);
                }
                continue;
            }
            layer.setEnabled(false);
        }
    }

    public boolean addLayer(Layer layer, ZoomableConf zoomableConf, boolean addLayer){
        // The layer starts enabled only if the current zoom level lies within its bounds.
        layer.setEnabled(zoomableConf.isWithinBounds(zoomLevel));
        layerConfs.put(new WeakReference<>(layer), zoomableConf);
        // The layer joins the map's layer list only when asked and not already there; otherwise
        // the call reports true.
        if(addLayer && !map().layers().contains(layer)){
            return map().layers().add(layer);
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        map().events().unbind(this);
    }

    @Override
    public void onMapEvent(Event event, final MapPosition mapPosAbs) {
        if(mapPosAbs != null && mapPosAbs.zoomLevel != zoomLevel){
            updateLayersForZoom(mapPosAbs);
        }
    }

    public boolean removeLayer(Layer layer, boolean removeLayer){
        layer.setEnabled(false);
        WeakReference<Layer> remove = null;
        // Matching is by referent, since each WeakReference is its own key; if a layer was added
        // twice, one entry is removed per call.
        for(java.util.Map.Entry<WeakReference<Layer>, ZoomableConf> layerEntry : this.layerConfs.entrySet()){
            if(layer.equals(layerEntry.getKey().get())){
                remove = layerEntry.getKey();
            }
        }
        if(remove != null){
            this.layerConfs.remove(remove);
            if(removeLayer){
                return map().layers().remove(layer);
            }
            return true;
        }
        return false;
    }


    @Override
    public void setEnableHandler(EnableHandler enableHandler) {
        for(java.util.Map.Entry<WeakReference<Layer>, ZoomableConf> entry : layerConfs.entrySet()){
            Layer layer = entry.getKey().get();
            if(layer != null){
                layer.setEnableHandler(enableHandler);
            }
        }
    }
}
