// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.labeling.LabelPlacement):
// the fork's public placeLabelFrom.
package org.oscim.layers.tile.vector.labeling;

import org.oscim.renderer.bucket.TextItem;
import org.oscim.utils.geom.OBB2D;

public final class LabelPlacement {
    private LabelPlacement() {
    }

    /** Gives the label the item's baseline direction and a box of the item's size at the label's position. */
    public static Label placeLabelFrom(Label l, TextItem ti) {
        l.x1 = ti.x1;
        l.y1 = ti.y1;
        l.x2 = ti.x2;
        l.y2 = ti.y2;
        l.bbox = new OBB2D(l.x, l.y, l.x1, l.y1, ti.width, ti.text != null ? ti.text.fontHeight : 0);
        return l;
    }
}
