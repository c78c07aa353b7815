// Stand-in for the forked VTM library (org.oscim.map.Layers): the map's layer list in insertion
// order. Adding binds a layer that is an update or input listener to the map's events, removing
// unbinds and detaches it. Drawing and gesture order follow the fork's z-index (ties keep
// insertion order).
package org.oscim.map;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;

public final class Layers extends AbstractList<Layer> {
    private final Map mMap;
    private final CopyOnWriteArrayList<Layer> mLayerList = new CopyOnWriteArrayList<>();

    Layers(Map map) {
        mMap = map;
    }

    /** The first layer, added while the map is being built (no frame is scheduled yet). */
    void addInitial(Layer layer) {
        mLayerList.add(layer);
    }

    @Override
    public Layer get(int index) {
        return mLayerList.get(index);
    }

    @Override
    public int size() {
        return mLayerList.size();
    }

    @Override
    public void add(int index, Layer layer) {
        if (mLayerList.contains(layer))
            throw new IllegalArgumentException("layer added twice");
        if (layer instanceof Map.UpdateListener)
            mMap.events.bind((Map.UpdateListener) layer);
        if (layer instanceof Map.InputListener)
            mMap.input.bind((Map.InputListener) layer);
        mLayerList.add(index, layer);
        mMap.updateMap(true);
    }

    @Override
    public Layer remove(int index) {
        Layer remove = mLayerList.remove(index);
        if (remove instanceof Map.UpdateListener)
            mMap.events.unbind((Map.UpdateListener) remove);
        if (remove instanceof Map.InputListener)
            mMap.input.unbind((Map.InputListener) remove);
        remove.onDetach();
        mMap.updateMap(true);
        return remove;
    }

    @Override
    public Layer set(int index, Layer layer) {
        Layer old = remove(index);
        add(index, layer);
        return old;
    }

    /** The layers, members of enabled groups included, bottom first by z-index. */
    public List<Layer> drawOrder() {
        List<Layer> out = new ArrayList<>();
        flatten(new ArrayList<>(mLayerList), out);
        return out;
    }

    private static void flatten(List<Layer> layers, List<Layer> out) {
        List<Layer> sorted = new ArrayList<>(layers);
        Collections.sort(sorted);
        for (Layer l : sorted) {
            out.add(l);
            if (l instanceof GroupLayer && l.isEnabled())
                flatten(((GroupLayer) l).layers, out);
        }
    }

    /** Detaches every layer. */
    void destroy() {
        while (!mLayerList.isEmpty())
            remove(mLayerList.size() - 1);
    }
}
