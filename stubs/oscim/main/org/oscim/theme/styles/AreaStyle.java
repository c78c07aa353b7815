// Stand-in for the forked VTM library (org.oscim.theme.styles.AreaStyle): a fill colour.
package org.oscim.theme.styles;

public class AreaStyle extends RenderStyle<AreaStyle> {
    public final int color;
    public final boolean mesh;
    public final int blendColor;
    public final int blendScale;

    public AreaStyle(int color) {
        this(color, false);
    }

    public AreaStyle(int color, boolean mesh) {
        this.color = color;
        this.mesh = mesh;
        this.blendColor = 0;
        this.blendScale = -1;
    }
}
