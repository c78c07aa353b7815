// Stand-in for the forked VTM library (org.oscim.layers.GroupLayer): layers drawn and touched as
// members of one map layer.
package org.oscim.layers;

import java.util.ArrayList;

import org.oscim.map.Map;

public class GroupLayer extends Layer {
    public final ArrayList<Layer> layers = new ArrayList<>();

    public GroupLayer(Map map) {
        super(map);
    }

    @Override
    public void setVerticalOffset(int verticalOffset) {
        super.setVerticalOffset(verticalOffset);
        for (Layer l : layers)
            l.setVerticalOffset(verticalOffset);
    }

    @Override
    public void onDetach() {
        for (Layer l : layers)
            l.onDetach();
    }
}
