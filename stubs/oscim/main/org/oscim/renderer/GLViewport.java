// Stand-in for the forked VTM library (org.oscim.renderer.GLViewport): the viewport as a frame
// sees it, with changed() telling whether the position moved since the previous frame.
package org.oscim.renderer;

import org.oscim.core.MapPosition;
import org.oscim.map.Viewport;

public class GLViewport extends Viewport {
    public final MapPosition pos = mPos;
    private boolean changed = true;

    public void setFrom(Viewport v) {
        MapPosition before = new MapPosition();
        before.copy(mPos);
        copy(v);
        changed = before.x != mPos.x || before.y != mPos.y || before.scale != mPos.scale
                || before.bearing != mPos.bearing || before.tilt != mPos.tilt;
    }

    public boolean changed() {
        return changed;
    }
}
