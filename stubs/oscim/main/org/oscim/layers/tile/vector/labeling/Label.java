// Stand-in for the forked VTM library (org.oscim.layers.tile.vector.labeling.Label, public in the
// fork): a placed label.
package org.oscim.layers.tile.vector.labeling;

import org.oscim.renderer.bucket.TextItem;

public class Label extends TextItem {
    public boolean active;

    /** Copies text and placement of the item. */
    public Label clone(TextItem ti) {
        copy(ti);
        return this;
    }

    /** True when the labels' boxes come closer than add pixels. */
    public static boolean bboxOverlaps(Label l1, Label l2, float add) {
        return l1.bboxOverlaps(l2, add);
    }
}
