// Stand-in for the forked VTM library (org.oscim.utils.Hideable, fork-only): something that can be
// hidden, or made invisible by fading.
package org.oscim.utils;

public interface Hideable {
    boolean isHidden();

    void setHidden(boolean hidden);

    boolean invisibleByFade();
}
